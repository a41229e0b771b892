package com.pellanex.sdk.business;

/** Stand-in for the vendor SDK's plain request callback: the body of a successful response, or the failure. */
public interface INetworkCallback {
    void onSucceed(String res);

    void onFailed(NetworkError networkError);
}
