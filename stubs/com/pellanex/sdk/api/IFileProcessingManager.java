package com.pellanex.sdk.api;

import com.pellanex.sdk.req.LanguageType;

import java.io.File;

/** Stand-in for the vendor SDK's file task contract, which FileProcessingManager implements. */
public interface IFileProcessingManager {
    void createFileAsrTask(File file, LanguageType language, boolean summary, boolean speakerSplit,
                           int sampleRate, String format, String codec, IFileTaskCreatedCallback callback);

    void createTextSummaryTask(String text, LanguageType language, IFileTaskCreatedCallback callback);

    void setTaskProcessStatusListener(ITaskProcessStatusListener listener);

    void addQueryTaskId(String taskId);

    void cancelQueryTaskId(String taskId);

    void removeAllQueryTask();
}
