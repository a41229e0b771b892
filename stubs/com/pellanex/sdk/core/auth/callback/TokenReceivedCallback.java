package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;

/** Stand-in for the vendor SDK's token request callback. */
public interface TokenReceivedCallback {
    void onTokenReceived(GetTokenResponseBean bean);

    void onTokenReceivedFailed(String errorMessage);
}
