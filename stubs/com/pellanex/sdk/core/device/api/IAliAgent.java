package com.pellanex.sdk.core.device.api;

import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;

/** Stand-in for the vendor SDK's IoT agent: the device's credentials and signatures, asked for over Bluetooth. */
public interface IAliAgent {
    void customBtImpl(IAliBt bt);

    void deviceConnect();

    void checkFgsState(IFgsStateCheckCallback callback);

    void getSignByTokenFromDevice(String token, String timestamp, String appId);

    void disconnectLp();
}
