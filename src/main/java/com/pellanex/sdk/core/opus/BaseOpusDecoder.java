/*
 * Base for Opus decoders that turns decoded PCM into listener callbacks. A subclass implements
 * decode and reports through onDecodedPCMData, fireDecoderError and fireDecoderSuccess. Owners
 * register a PcmDataListener and a DecoderStateListener through the setters and can drop both with
 * clearListeners. Decoded mono or stereo PCM goes to a PcmIntensityCalculator whose result reaches
 * onIntensityData, and stereo PCM is also passed on raw through onStereoData.
 */
package com.pellanex.sdk.core.opus;

import com.pellanex.sdk.common.utils.PcmIntensityCalculator;
import com.pellanex.sdk.common.utils.PcmIntensityCallback;
import com.pellanex.sdk.LogFormatter;

public abstract class BaseOpusDecoder implements IOpusDecoder {

    private static final String TAG = "BaseOpusDecoder";
    private static final float MAX_16_BIT_VALUE = 32768.0f;
    /**
     * May be null; every use copies it to a local first, so the null check and the call see the
     * same reference even if clearListeners runs in between.
     */
    private PcmDataListener pcmDataListener;
    private DecoderStateListener decoderStateListener;

    public interface PcmDataListener {
        void onStereoData(int volumeId, int bodyId, byte[] pcmData);

        void onIntensityData(int channelCount, float[][] intensityData);
    }

    public interface DecoderStateListener {
        void onDecoderError(int volumeId, int bodyId, int errorCode, String errorMsg);

        void onDecoderSucceeded(int volumeId, int bodyId);
    }

    /**
     * The defaults describe 16 kHz, 16-bit stereo with 320 samples per frame, which is 20 ms of
     * audio per frame.
     */
    public static class DecoderConfig {
        public int sampleRate = 16000;
        public int numChannels = 2;
        public int encodedFrameLength = 80;
        public int originalSamplesPerFrame = 320;
        public int bitDepth = 16;
        public int totalDataLength = -1;
    }

    @Override
    public abstract void decode(DecoderConfig cfg, int volumeId, int bodyId, byte[] encodedData);

    /**
     * Only channel counts 1 and 2 are processed; any other count is logged and then dropped. A
     * null pcmData is logged with length 0.
     */
    public void onDecodedPCMData(int channelCount, int volumeId, int bodyId, byte[] pcmData) {
        LogFormatter.appendAndLog(new StringBuilder("onDecodedPCMData channelCount=").append(channelCount)
                        .append(", requestId=").append(volumeId).append(", index=").append(bodyId)
                        .append(", pcmdata.length="),
                pcmData != null ? pcmData.length : 0, TAG);
        // Mono data yields intensity values only; onStereoData is not called for it.
        if (channelCount == 1) {
            PcmIntensityCallback callback =
                    new PcmIntensityCallback() {

                        @Override
                        public void onError(String errorMsg) {}

                        @Override
                        public void onPcmIntensity(int channelCount, float[][] intensity) {
                            PcmDataListener listener = pcmDataListener;
                            if (listener != null) {
                                listener.onIntensityData(channelCount, intensity);
                            }
                        }
                    };
            // A new calculator sized to this buffer's length is built on every call.
            PcmIntensityCalculator calculator = new PcmIntensityCalculator(
                    pcmData.length, callback);
            calculator.processMonoPcm(pcmData);
        } else if (channelCount == 2) {
            PcmIntensityCallback callback =
                    new PcmIntensityCallback() {

                        @Override
                        public void onError(String errorMsg) {}

                        @Override
                        public void onPcmIntensity(int channelCount, float[][] intensity) {
                            PcmDataListener listener = pcmDataListener;
                            if (listener != null) {
                                listener.onIntensityData(channelCount, intensity);
                            }
                        }
                    };
            PcmIntensityCalculator calculator = new PcmIntensityCalculator(
                    pcmData.length, callback);
            // Intensity is computed before the raw stereo data is delivered, so if the calculator
            // calls back synchronously the listener sees onIntensityData first.
            calculator.processStereoPcm(pcmData);
            PcmDataListener listener = this.pcmDataListener;
            if (listener != null) {
                listener.onStereoData(volumeId, bodyId, pcmData);
            }
        }
    }

    public void fireDecoderError(int volumeId, int bodyId, int errorCode, String errorMsg) {
        DecoderStateListener listener = this.decoderStateListener;
        if (listener != null) {
            listener.onDecoderError(volumeId, bodyId, errorCode, errorMsg);
        }
    }

    public void fireDecoderSuccess(int volumeId, int bodyId) {
        DecoderStateListener listener = this.decoderStateListener;
        if (listener != null) {
            listener.onDecoderSucceeded(volumeId, bodyId);
        }
    }

    public void setPCMDataListener(PcmDataListener listener) {
        this.pcmDataListener = listener;
    }

    public void setDecoderStateListener(DecoderStateListener listener) {
        this.decoderStateListener = listener;
    }

    /**
     * After this, decode results and errors are silently dropped until new listeners are set.
     */
    public void clearListeners() {
        this.pcmDataListener = null;
        this.decoderStateListener = null;
    }

}
