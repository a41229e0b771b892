package com.pellanex.sdk.core.model;

/** Stand-in for the vendor SDK's chat TTS sample-rate message (code 600001). */
public class TtsSampleRate {
    private int code;
    private String requestId;
    private int dialogId;
    private int playAudioSampleRate;

    public String getRequestId() { return requestId; }
    public int getDialogId() { return dialogId; }
    public int getPlayAudioSampleRate() { return playAudioSampleRate; }
}
