/*
 * Wraps a native voice activity detector that classifies fixed 30 ms PCM16 frames as silence,
 * speech or end. A validated Config is flattened into seven ints in a fixed order for
 * nativeCreate, which returns a handle. process and reset pass that handle to native code, and
 * close frees it and sets it to zero. Every native call runs under one static lock shared by all
 * instances, and process or reset after close throws.
 */
package com.bytedance.starburst.vad;

/**
 * VAD，输入为 PCM16、16 kHz，且固定为每帧 480 个采样点（30 ms）。
 */
public final class StarburstVad implements AutoCloseable {
    public static final int SAMPLE_RATE = 16000;
    public static final int FRAME_SAMPLES = 480;
    public static final int FRAME_DURATION_MS = 30;

    public static final int SILENCE = 0;
    public static final int SPEECH = 1;
    public static final int END = 2;

    public static final class Config {
        public final int silenceThreshold;
        public final int energyThreshold;
        public final int minSpeechMs;
        public final int silenceDetectMs;
        public final int resetSilenceMs;
        public final int endSilenceMs;
        public final int longSpeechEndSilenceMs;

        public Config() {
            // The defaults are checked by the other constructor like any custom values: each
            // duration is a multiple of 20, and minSpeechMs 240 is below resetSilenceMs 900.
            this(63, 10000, 240, 500, 900, 900, 900);
        }

        public Config(
                int silenceThreshold,
                int energyThreshold,
                int minSpeechMs,
                int silenceDetectMs,
                int resetSilenceMs,
                int endSilenceMs,
                int longSpeechEndSilenceMs) {
            // silenceThreshold must fit 0–127, so 127 passes while 128 or -1 throws.
            if (silenceThreshold < 0 || silenceThreshold > 127 || energyThreshold <= 0) {
                throw new IllegalArgumentException("静音阈值须为 0–127，能量阈值须大于 0");
            }
            int[] durations = {
                    minSpeechMs,
                    silenceDetectMs,
                    resetSilenceMs,
                    endSilenceMs,
                    longSpeechEndSilenceMs
            };
            for (int value : durations) {
                // Each duration must be a multiple of 20 within 20–60000 ms, so 240 passes, 250
                // fails the remainder test and 10 fails the lower bound.
                if (value < 20
                        || value > 60_000
                        || value % 20 != 0) {
                    throw new IllegalArgumentException("时长须为 20–60000 ms，且为 20 的整数倍");
                }
            }
            // Equal values also fail, so minSpeechMs 900 with resetSilenceMs 900 throws.
            if (minSpeechMs >= resetSilenceMs) {
                throw new IllegalArgumentException("最短语音时长须小于无语音重置时长");
            }
            this.silenceThreshold = silenceThreshold;
            this.energyThreshold = energyThreshold;
            this.minSpeechMs = minSpeechMs;
            this.silenceDetectMs = silenceDetectMs;
            this.resetSilenceMs = resetSilenceMs;
            this.endSilenceMs = endSilenceMs;
            this.longSpeechEndSilenceMs = longSpeechEndSilenceMs;
        }

        /**
         * nativeCreate receives this array by position, so reordering it shifts which value lands
         * in each slot.
         */
        private int[] values() {
            return new int[]{
                    silenceThreshold,
                    energyThreshold,
                    minSpeechMs,
                    silenceDetectMs,
                    resetSilenceMs,
                    endSilenceMs,
                    longSpeechEndSilenceMs
            };
        }
    }

    public static final class Result {
        public final int state;
        public final boolean trailingSilence;

        /**
         * Bits 0–1 hold the state and bit 2 holds the trailing-silence flag. Packed 6 gives state
         * 2 (END) with trailingSilence true, and packed 1 gives SPEECH without it.
         */
        private Result(int packed) {
            state = packed & 3;
            trailingSilence = (packed & 4) != 0;
        }
    }

    /**
     * Because this lock is static, calls on different instances also wait on each other.
     */
    private static final Object LOCK = new Object();
    /**
     * Zero marks a closed detector, and both ensureOpen and close test for it.
     */
    private long handle;

    public StarburstVad(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        synchronized (LOCK) {
            handle = nativeCreate(config.values());
        }
    }

    public Result process(short[] frame) {
        // 480 samples at 16000 Hz is 30 ms, which matches FRAME_DURATION_MS.
        if (frame == null || frame.length != FRAME_SAMPLES) {
            throw new IllegalArgumentException("每帧必须为 480 个 PCM16 采样点");
        }
        synchronized (LOCK) {
            ensureOpen();
            return new Result(nativeProcess(handle, frame));
        }
    }

    public void reset() {
        synchronized (LOCK) {
            ensureOpen();
            nativeReset(handle);
        }
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            // A second close finds the handle at zero and does nothing, so nativeClose runs at
            // most once per handle.
            if (handle != 0) {
                nativeClose(handle);
                handle = 0;
            }
        }
    }

    private void ensureOpen() {
        if (handle == 0) {
            throw new IllegalStateException("VAD 已关闭");
        }
    }

    private static native long nativeCreate(int[] config);

    private static native int nativeProcess(long handle, short[] frame);

    private static native void nativeReset(long handle);

    private static native void nativeClose(long handle);

    static {
        // This runs when the class initializes, before any constructor can call nativeCreate.
        System.loadLibrary("starburst_vad");
    }
}
