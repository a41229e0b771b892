package com.pellanex.sdk.core.auth.callback;

/** Stand-in for the vendor SDK's registration result callback. */
public interface IRegisterCallback {
    void onRegisterSuccess(String productKey, String deviceName, String deviceSecret, String timeStamp, String sonce);

    void onRegisterFailed(String errorMessage, int code);
}
