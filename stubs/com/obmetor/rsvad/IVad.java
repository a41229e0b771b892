package com.obmetor.rsvad;

import android.content.Context;

/** Stand-in for the RSVad SDK's engine contract, which VadImpl implements. */
public interface IVad {
    void init(Context context, String licenseKey, Config config, InitCallback callback);

    void acceptwaveform(byte[] data);

    void acceptwaveform(float[] float32Array);

    void acceptwaveform(short[] short16Array);

    void vad_status_reset();

    int vad_status();

    int vad_silence_status();

    void reset();

    void setConfig(Config config);

    void setSpeechStartSensitivity(int sensitivity);
}
