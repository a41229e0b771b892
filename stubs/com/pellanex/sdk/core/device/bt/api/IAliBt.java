package com.pellanex.sdk.core.device.bt.api;

import com.pellanex.sdk.core.device.bt.callback.ISend2BtCallback;

/** Stand-in for the vendor SDK's Bluetooth transport of the IoT agent. */
public interface IAliBt {
    void sendData(byte[] data, ISend2BtCallback callback);

    void setBtDataUploadCallback(IBtDataUploadCallback callback);
}
