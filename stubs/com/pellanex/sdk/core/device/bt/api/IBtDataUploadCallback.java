package com.pellanex.sdk.core.device.bt.api;

/** Stand-in for the vendor SDK's callback for agent data that the device sends up. */
public interface IBtDataUploadCallback {
    void onDataUpload(byte[] data);
}
