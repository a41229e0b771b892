package com.pellanex.sdk.api;

import com.pellanex.sdk.req.AsrSse;

/** Stand-in for the vendor SDK's LLM text stream callback. */
public interface ISplitRequestCallback {
    void onResult(AsrSse result);

    void onError(String message);

    /** An error with its code; by default handed on with the message alone. */
    default void onError(int code, String message) {
        onError(message);
    }

    void onClose();
}
