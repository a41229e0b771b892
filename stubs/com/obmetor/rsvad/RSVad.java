package com.obmetor.rsvad;

import android.content.Context;

/**
 * Stand-in for the RSVad SDK's static facade over one VadImpl. The engine works only after the
 * licence check in VadImpl.init has passed; until then every status is 0.
 */
public final class RSVad {
    public static Context mContext;
    static volatile boolean debug;
    private static final VadImpl impl = new VadImpl();

    public static void isDebug(boolean enable) {
        debug = enable;
    }

    public static void init(Context context, String licenseKey, Config config, InitCallback callback) {
        mContext = context.getApplicationContext();
        impl.init(mContext, licenseKey, config, callback);
    }

    public static void setConfig(Config config) {
        impl.setConfig(config);
    }

    public static int acceptwaveform(byte[] data) {
        impl.acceptwaveform(data);
        return impl.vad_status();
    }

    public static int acceptwaveform(short[] data) {
        impl.acceptwaveform(data);
        return impl.vad_status();
    }

    public static int vad_status() {
        return impl.vad_status();
    }

    public static int vad_silence_status() {
        return impl.vad_silence_status();
    }

    public static void vad_status_reset() {
        impl.vad_status_reset();
    }

    public static boolean isReady() {
        return impl.ready.get();
    }
}
