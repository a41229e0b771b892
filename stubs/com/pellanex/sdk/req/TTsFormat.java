package com.pellanex.sdk.req;

/** Stand-in for the vendor SDK's TTS audio format, sent by its type name. */
public enum TTsFormat {
    MP3("mp3"),
    PCM("pcm");

    private final String type;

    TTsFormat(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
