package com.pellanex.sdk.core.device.bt.api;

/** Stand-in for the vendor SDK's Bluetooth init result listener. */
public interface IOnBtInitStateListener {
    void onSuccess();

    void onFail();
}
