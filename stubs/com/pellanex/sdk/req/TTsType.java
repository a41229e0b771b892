package com.pellanex.sdk.req;

/** Stand-in for the vendor SDK's TTS delivery type, sent by its value. */
public enum TTsType {
    STREAM("stream");

    private final String value;

    TTsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
