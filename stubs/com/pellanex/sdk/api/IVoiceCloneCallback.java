package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

/** Stand-in for the vendor SDK's voice clone callback. */
public interface IVoiceCloneCallback {
    void onSuccess(VcSpeaker speaker);

    void onError(int code, String msg);
}
