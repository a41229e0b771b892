package com.pellanex.sdk.core.feed.a2dp;

/** Stand-in for the vendor SDK's A2DP playback callback. */
public interface IA2dpCallback {
    void onPlayStart(String contentId, String path);

    void onPlayEnd(String contentId, String path);

    void onPlayFail(String contentId, String path);
}
