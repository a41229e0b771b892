package com.pellanex.sdk.api;

import com.pellanex.sdk.core.auth.api.IConnectCallback;

/** Stand-in for the vendor SDK's connection callback of the client API: the auth layer's listener under its public name. */
public interface IConnectionCallback extends IConnectCallback {
}
