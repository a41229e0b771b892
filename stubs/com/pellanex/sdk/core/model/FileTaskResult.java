package com.pellanex.sdk.core.model;

import org.json.JSONObject;

/** Stand-in for the vendor SDK's file task query answer: code, message and the task's data. */
public class FileTaskResult {
    private final int code;
    private final String msg;
    private final JSONObject data;

    public FileTaskResult(int code, String msg, JSONObject data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public JSONObject getData() { return data; }
}
