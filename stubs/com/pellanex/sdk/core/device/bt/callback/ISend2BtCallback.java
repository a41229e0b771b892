package com.pellanex.sdk.core.device.bt.callback;

/** Stand-in for the vendor SDK's result of one send to the device. */
public interface ISend2BtCallback {
    void onSendResult(boolean success);
}
