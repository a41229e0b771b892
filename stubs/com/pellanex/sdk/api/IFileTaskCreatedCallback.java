package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's file-task creation callback. */
public interface IFileTaskCreatedCallback {
    void onTaskCreated(String taskId);

    void onError(int code, String msg);
}
