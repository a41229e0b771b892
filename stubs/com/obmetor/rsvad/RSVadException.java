package com.obmetor.rsvad;

/** Stand-in for the RSVad SDK's error: a code, and a message named after it. */
public class RSVadException extends Exception {
    private final int errorCode;

    public RSVadException(int errorCode) {
        this(errorCode, errorCode == 4003 ? "ERROR_INVALID_KEY" : "RSVad error " + errorCode);
    }

    public RSVadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
