package com.pellanex.sdk.business;

/** Stand-in for the vendor SDK's request failure: the HTTP code (-1 when no response came) and a message. */
public class NetworkError {
    private final int code;
    private final String message;

    public NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
