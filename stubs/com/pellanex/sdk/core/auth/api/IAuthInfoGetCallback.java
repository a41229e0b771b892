package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.resp.AuthInfoRes;

/** Stand-in for the vendor SDK's auth info callback. */
public interface IAuthInfoGetCallback {
    void onAuthInfoLoad(AuthInfoRes authInfoRes);

    void onLoadFailed();
}
