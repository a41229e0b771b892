package com.pellanex.sdk.core.feed.a2dp;

/** Stand-in for the vendor SDK's A2DP content player base. */
public abstract class BaseA2dpManager {
    public abstract void a2dpPlayStart(String contentId, String url, IA2dpCallback callback);

    public abstract void a2dpPlayStop();
}
