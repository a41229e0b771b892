package com.pellanex.sdk.utils;

/** Stand-in for the vendor SDK's chat audio helper: a TTS frame with no audio marks the end of a reply. */
public final class DataUtils {
    public static boolean isTtsLastPackage(byte[] audio) {
        return audio == null || audio.length == 0;
    }
}
