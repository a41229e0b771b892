package com.pellanex.sdk.api;

import com.pellanex.sdk.core.model.FileTaskResult;

/** Stand-in for the vendor SDK's file-task status listener. */
public interface ITaskProcessStatusListener {
    void onProcessing(String taskId, int code);

    void onSuccess(String taskId, FileTaskResult result);

    void onFailure(String taskId, String msg);
}
