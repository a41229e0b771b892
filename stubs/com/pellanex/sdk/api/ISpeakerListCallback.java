package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

import java.util.List;

/** Stand-in for the vendor SDK's speaker list callback. */
public interface ISpeakerListCallback {
    void onResult(List<VcSpeaker> speakers);
}
