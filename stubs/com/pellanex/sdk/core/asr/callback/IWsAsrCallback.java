package com.pellanex.sdk.core.asr.callback;

/** Stand-in for the vendor SDK's ASR WebSocket callback. */
public interface IWsAsrCallback {
    void onAsrResult(String json);

    void onError(int code, String msg);

    void onClose();

    void onEnd();
}
