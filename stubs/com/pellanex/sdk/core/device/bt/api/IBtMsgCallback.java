package com.pellanex.sdk.core.device.bt.api;

/** Stand-in for the vendor SDK's Bluetooth pipe that the app provides: bytes out, and where bytes in go. */
public interface IBtMsgCallback {
    void toSend(byte[] data);

    void setReceivedCallBack(IBtReceiverCallback receivedCallBack);
}
