package com.pellanex.sdk.core.asr;

import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the vendor SDK's TTS play parameters, kept per request id. */
public final class TtsUtils {
    public static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final ConcurrentHashMap<String, TtsPlayProtocol600001> PARAMS = new ConcurrentHashMap<>();

    /** A missing or non-positive rate is the default 16 kHz. */
    public static int normalizeSampleRate(Integer sampleRate) {
        return sampleRate == null || sampleRate <= 0 ? DEFAULT_SAMPLE_RATE : sampleRate;
    }

    /** The bit depth as text, or "" when it is missing or not positive. */
    public static String normalizePlayBit(Integer bit) {
        return bit == null || bit <= 0 ? "" : String.valueOf(bit);
    }

    public static void putTtsPlayParam(String requestId, TtsPlayProtocol600001 params) {
        if (requestId != null && params != null) {
            PARAMS.put(requestId, params);
        }
    }

    public static TtsPlayProtocol600001 getTtsPlayParam(String requestId) {
        return requestId == null ? null : PARAMS.get(requestId);
    }
}
