/*
 * Detects the start and end of speech from the loudness of 16-bit little-endian PCM, rating each
 * chunk as one RMS level in dB relative to full scale. Before speech, consecutive chunks at or
 * above the start threshold add up their samples until minSpeechSamples is reached. During speech,
 * consecutive chunks below a threshold 5 dB lower add up until minSilenceSamples is reached. A
 * chunk that breaks a run resets its count.
 */
package com.pellanex.sdk.core.recorder;

final class EnergyVadDetector implements VadDetector {
    private static final int BYTES_PER_PCM_16_SAMPLE = 2;
    private static final double MAX_PCM_16_AMPLITUDE = 32768.0;
    private static final double END_THRESHOLD_HYSTERESIS_DB = 5.0;

    private final int sampleRate;
    private final double startThresholdDb;
    private final double endThresholdDb;
    private final long minSpeechSamples;
    private final long minSilenceSamples;
    private boolean speechStarted;
    private long speechSamples;
    private long silenceSamples;

    public EnergyVadDetector(int sampleRate, int startThresholdDb, int minSpeechMs, int minSilenceMs) {
        this(sampleRate, startThresholdDb, minSpeechMs, minSilenceMs, false);
    }

    public EnergyVadDetector(
            int sampleRate,
            int startThresholdDb,
            int minSpeechMs,
            int minSilenceMs,
            boolean alreadyStarted) {
        // Must be set before the durationMsToSamples calls below, which read it.
        this.sampleRate = Math.max(1, sampleRate);
        this.startThresholdDb = startThresholdDb;
        // With a -40 dB start, a chunk at -42 dB during speech resets the silence count instead of
        // adding to it, so levels hovering near the start threshold do not end speech.
        this.endThresholdDb = startThresholdDb - END_THRESHOLD_HYSTERESIS_DB;
        minSpeechSamples = durationMsToSamples(minSpeechMs);
        minSilenceSamples = durationMsToSamples(minSilenceMs);
        // With alreadyStarted true the first event can only be SPEECH_END.
        speechStarted = alreadyStarted;
    }

    @Override
    public VadEvent accept(byte[] data, int length) {
        int sampleCount = validSampleCount(data, length);
        if (sampleCount == 0) return VadEvent.NONE;
        double frameDb = calculatePcm16RmsDb(data, sampleCount * BYTES_PER_PCM_16_SAMPLE);
        if (!speechStarted) {
            if (frameDb >= startThresholdDb) {
                speechSamples += sampleCount;
            } else {
                speechSamples = 0;
            }
            // At 16 kHz with minSpeechMs 300 the target is 4800 samples, so ten 480-sample chunks
            // in a row are needed.
            if (speechSamples >= minSpeechSamples) {
                speechStarted = true;
                speechSamples = 0;
                silenceSamples = 0;
                return VadEvent.SPEECH_START;
            }
            return VadEvent.NONE;
        }
        if (frameDb < endThresholdDb) {
            silenceSamples += sampleCount;
        } else {
            silenceSamples = 0;
        }
        if (silenceSamples >= minSilenceSamples) {
            speechStarted = false;
            speechSamples = 0;
            silenceSamples = 0;
            return VadEvent.SPEECH_END;
        }
        return VadEvent.NONE;
    }

    @Override
    public void reset() {
        speechStarted = false;
        speechSamples = 0;
        silenceSamples = 0;
    }

    private static int validSampleCount(byte[] data, int length) {
        if (data == null || length <= 0) {
            return 0;
        }
        // Clears the low bit so a trailing odd byte is ignored: length 7 gives 6 bytes and 3
        // samples.
        int safeLength = Math.min(length, data.length) & ~1;
        return safeLength / BYTES_PER_PCM_16_SAMPLE;
    }

    private long durationMsToSamples(int durationMs) {
        // Negative durations count as 0 and the result is at least 1, so a single chunk satisfies
        // a zero duration.
        return Math.max(1, (long) Math.max(0, durationMs) * sampleRate / 1000L);
    }

    private static double calculatePcm16RmsDb(byte[] data, int length) {
        int sampleCount = length / BYTES_PER_PCM_16_SAMPLE;
        double sum = 0;
        for (int index = 0; index < length; index += BYTES_PER_PCM_16_SAMPLE) {
            double sample = (short) ((data[index] & 0xFF) | (data[index + 1] << 8));
            sum += sample * sample;
        }
        double rms = Math.sqrt(sum / sampleCount);
        // All-zero input gives negative infinity, which falls below every threshold and counts as
        // silence.
        if (rms <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return 20.0 * Math.log10(rms / MAX_PCM_16_AMPLITUDE);
    }
}
