package cn.org.vad;

/**
 * Plain stand-in for the native VAD engine (a JNI library that can't be had): it takes the
 * samples and never reports speech (every status is 0).
 */
public class imslvad {
    public static void init(String enginePath, String configJson) {
    }

    public void acceptwaveform(float[] samples) {
    }

    public int vad_status() {
        return 0;
    }

    public int vad_silence_status() {
        return 0;
    }

    public void vad_status_reset() {
    }

    public void vad_reset() {
    }
}
