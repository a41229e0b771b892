package com.pellanex.sdk.common.utils;

/** Stand-in for the vendor SDK's PCM loudness callback: one value list per channel. */
public interface PcmIntensityCallback {
    void onPcmIntensity(int channelCount, float[][] intensity);

    void onError(String errorMsg);
}
