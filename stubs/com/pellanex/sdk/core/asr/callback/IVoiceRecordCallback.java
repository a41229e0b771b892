package com.pellanex.sdk.core.asr.callback;

/** Stand-in for the vendor SDK's microphone recorder callback. */
public interface IVoiceRecordCallback {
    void onVoiceRecord(byte[] recordBytes);

    void onStop();

    void onFileSaved(String path);

    void onRecordError(int code, String msg);
}
