package com.pellanex.sdk.core.feed.model;

/** Stand-in for the vendor SDK's answer to creating a text-to-image task. */
public class AigcCreateResponse {
    private int code;
    private String msg;
    private String taskId;

    public boolean isSuccess() { return code == 200 || code == 0; }
    public String getMsg() { return msg; }
    public String getTaskId() { return taskId; }
}
