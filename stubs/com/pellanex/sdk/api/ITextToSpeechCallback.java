package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's HTTP TTS callback. */
public interface ITextToSpeechCallback {
    void onResult(String result);

    void onError(int code, String message);
}
