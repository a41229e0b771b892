package com.pellanex.sdk.common.utils;

/**
 * Stand-in for the vendor SDK's PCM loudness meter: 16-bit little-endian PCM, cut into blocks of
 * 160 samples (10 ms at 16 kHz), each block's RMS scaled to 0..1, per channel; the callback gets
 * the channel count and the values.
 */
public class PcmIntensityCalculator {
    private static final int BLOCK = 160;
    private final int maxLength;
    private final PcmIntensityCallback callback;

    public PcmIntensityCalculator(int maxLength, PcmIntensityCallback callback) {
        this.maxLength = maxLength;
        this.callback = callback;
    }

    public void processMonoPcm(byte[] pcm) {
        process(pcm, 1);
    }

    public void processStereoPcm(byte[] pcm) {
        process(pcm, 2);
    }

    private void process(byte[] pcm, int channels) {
        if (pcm == null || pcm.length < 2 * channels) {
            callback.onError("pcm data too short");
            return;
        }
        int frames = Math.min(pcm.length, maxLength) / (2 * channels);
        int blocks = (frames + BLOCK - 1) / BLOCK;
        float[][] out = new float[channels][blocks];
        for (int c = 0; c < channels; c++) {
            for (int b = 0; b < blocks; b++) {
                double sum = 0;
                int n = 0;
                for (int f = b * BLOCK; f < Math.min(frames, (b + 1) * BLOCK); f++) {
                    int i = (f * channels + c) * 2;
                    short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                    sum += (double) s * s;
                    n++;
                }
                out[c][b] = (float) (Math.sqrt(sum / n) / 32768.0);
            }
        }
        callback.onPcmIntensity(channels, out);
    }
}
