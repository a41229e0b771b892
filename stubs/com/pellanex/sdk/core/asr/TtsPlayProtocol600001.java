package com.pellanex.sdk.core.asr;

/** Stand-in for the vendor SDK's TTS play-parameter message (code 600001) of one request. */
public class TtsPlayProtocol600001 {
    public int code;
    public String requestId;
    public Integer playAudioSampleRate;
    public Integer playAudioBit;
}
