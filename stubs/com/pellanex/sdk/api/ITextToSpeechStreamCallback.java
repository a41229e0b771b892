package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's streaming TTS callback. */
public interface ITextToSpeechStreamCallback {
    void onStatus(String reqId, String event, String text);

    void onAudioChunk(String reqId, byte[] data, boolean last);

    void onCompleted(String reqId);

    void onError(int code, String message);
}
