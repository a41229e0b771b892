package com.pellanex.sdk.core.device.bt.callback;

/** Stand-in for the vendor SDK's device credential check callback. */
public interface IFgsStateCheckCallback {
    void onFgsCheckSuccess();

    void onFgsCheckError(String error, int code);
}
