package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.resp.AuthInfoRes;

/** Stand-in for the vendor SDK's token update callback. */
public interface IAuthInfoUpdateCallback {
    void onRequestSuccess();

    void onUpdateSuccess(AuthInfoRes authInfoRes);

    void onUpdateFailed();
}
