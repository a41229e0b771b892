package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.core.auth.callback.IRegisterCallback;

/** Stand-in for the vendor SDK's auth contract, which AuthApiImpl implements. */
public interface IAuthApi {
    void doConnect(String productKey, String deviceName, String password);

    void onSignUpdated(String businessSign);

    void updateToken(IAuthInfoUpdateCallback callback);

    String getBusinessSign();

    void doRegister(String productKey, String deviceName, String productSecret, String timeStamp, String sonce,
                    IRegisterCallback callback);

    void addLpConnectStateCallback(IConnectCallback callback);

    void disconnect();
}
