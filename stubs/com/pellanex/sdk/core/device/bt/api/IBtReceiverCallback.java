package com.pellanex.sdk.core.device.bt.api;

/** Stand-in for the vendor SDK's receiver of bytes from the device. */
public interface IBtReceiverCallback {
    void onReceicerData(byte[] value);
}
