package com.pellanex.sdk.core.device.bt.callback;

/** Stand-in for the vendor SDK's file-to-device progress callback. */
public interface IFileSendProgressCallback {
    void onProgressChange(int progress);

    void onFileSendStateChange(int state);
}
