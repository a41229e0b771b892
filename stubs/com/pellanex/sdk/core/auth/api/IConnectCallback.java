package com.pellanex.sdk.core.auth.api;

/** Stand-in for the vendor SDK's connection state listener of the auth layer. */
public interface IConnectCallback {
    void onIotConnected();

    void onIotDisconnected();

    void onIotConnectFailure(String errorMsg, int errorCode);

    void onAuthentication();
}
