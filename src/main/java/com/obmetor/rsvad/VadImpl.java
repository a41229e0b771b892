/*
 * Wraps the native imslvad voice-activity engine behind IVad. Audio comes in as 16-bit bytes,
 * shorts or floats, is scaled to floats in [-1, 1) and is fed to the engine while holding one
 * lock, which also guards every status query and reset. init starts license activation on a
 * background thread and returns straight away. Input and queries are ignored while ready is false.
 * After three reported errors, feeding and status queries stop until reset clears the count.
 */
package com.obmetor.rsvad;

import android.content.Context;

import cn.org.vad.imslvad;

import com.lic.RsLic;
import com.obmetor.rsvad.verify.DeviceIdentifierGenerator;
import com.obmetor.rsvad.verify.SDKLicenseManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VadImpl implements IVad {

    public final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Once this reaches 3, feedSamples does nothing and the status queries return 0.
     */
    public final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Every vadEngine call is made while holding this monitor, so the native engine is never
     * entered by two threads at once.
     */
    public final Object lock = new Object();
    public imslvad vadEngine;

    public SDKLicenseManager licenseManager;
    public static String modelName = "asr";
    public Context context;

    public final void feedSamples(float[] float32Array) {
        // Checked before taking the lock, so dropped audio never waits on the monitor.
        if (!ready.get() || errorCount.get() >= 3) {
            return;
        }
        synchronized (lock) {
            try {
                if (vadEngine != null) {
                    vadEngine.acceptwaveform(float32Array);
                }
            } catch (Throwable t) {
                // Throwable is caught so that Errors raised from the native call also count toward
                // the three-error limit.
                reportError("acceptwaveform", t);
            }
        }
    }

    public final void reportError(String op, Throwable t) {
        // For example, the third failure logs "#3" and also the disabled warning; later failures
        // keep counting and keep warning.
        int count = errorCount.incrementAndGet();
        L.e("VadImpl", String.format("VAD error in %s (#%d): %s", op, count, t.getMessage()), t);

        if (count >= 3) {
            L.w("VadImpl", "VAD disabled due to repeated errors");
        }
    }


    @Override
    public void init(Context context, String licenseKey, Config config, InitCallback callback) {
        this.context = context;
        L.d("VadImpl", "init start");

        // 初始化 SDKLicenseManager
        licenseManager = SDKLicenseManager.getInstance(this.context);

        // Activation runs off the caller's thread, and its outcome reaches the caller only through
        // callback.
        new Thread(() -> {
            try {
                startActivation(licenseKey, config, callback);
            } catch (Exception e) {
                L.e("VadImpl", "VAD initialization failed", e);
                if (callback != null) {
                    // Any exception during activation is reported as 4004 invalid license,
                    // whatever its real cause.
                    callback.onFailure(4004, "ERROR_INVALID_LICENSE");
                }
            }
        }).start();


    }

    /**
     * 启动激活流程
     */
    public final void startActivation(String licenseKey, Config config, InitCallback callback) {
        L.d("VadImpl", "init start run");
        // The device fingerprint is turned into a machine id. Both are passed on: the id to
        // activate, the fingerprint to the activation callback.
        String fingerprint = DeviceIdentifierGenerator.getDeviceUniqueId(context);
        String machine_id = RsLic.GetMachineId(fingerprint);
        L.i("VadImpl", "machine_id :" + machine_id + ";fingerprint:" + fingerprint);

        licenseManager.activate(licenseKey, machine_id, new VadImpl$ActivationCallback(this, fingerprint, config, callback));

    }


    @Override
    public void acceptwaveform(byte[] data) {
        // Each sample is two bytes, so an odd length drops the whole buffer; a 5-byte buffer feeds
        // nothing.
        if (data == null || data.length == 0 || data.length % 2 != 0) {
            return;
        }

        try {
            float[] float32Array = new float[data.length / 2];
            short[] shortArray = new short[data.length / 2];
            // The bytes are read as little-endian signed 16-bit samples. The pair 0x00, 0x80 gives
            // -32768, which scales to -1.0f, and 0xFF, 0x7F gives 32767, about 0.99997f.
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
            for (int i = 0; i < shortArray.length; i++) {
                float32Array[i] = (float) shortArray[i] / 32768.0f;
            }
            feedSamples(float32Array);
        } catch (Exception e) {
            reportError("acceptwaveform(byte[])", e);
        }
    }

    @Override
    public void acceptwaveform(float[] float32Array) {
        if (float32Array == null || float32Array.length == 0) {
            return;
        }
        // A single NaN or infinite sample rejects the whole buffer, not just that sample.
        for (float v : float32Array) {
            if (Float.isNaN(v) || Float.isInfinite(v)) {
                L.w("VadImpl", "Invalid audio sample detected, skipping");
                return;
            }
        }
        feedSamples(float32Array);
    }

    @Override
    public void acceptwaveform(short[] short16Array) {
        if (short16Array == null || short16Array.length == 0) {
            return;
        }

        try {
            float[] float32Array = new float[short16Array.length];
            for (int i = 0; i < short16Array.length; i++) {
                float32Array[i] = (float) short16Array[i] / 32768.0f;
            }
            feedSamples(float32Array);
        } catch (Exception e) {
            reportError("acceptwaveform(short[])", e);
        }
    }

    @Override
    public void vad_status_reset() {
        // Only ready is checked here, so a status reset is still tried after the error limit is
        // reached.
        if (!ready.get()) {
            return;
        }
        synchronized (lock) {
            try {
                if (vadEngine != null) {
                    vadEngine.vad_status_reset();
                }
            } catch (Exception e) {
                reportError("vad_status_reset", e);
            }
        }
    }

    @Override
    public int vad_status() {
        if (!ready.get() || errorCount.get() >= 3) {
            // 0 is returned whether the engine is not ready, disabled, missing or failing, so
            // callers cannot tell these cases apart.
            return 0;
        }
        synchronized (lock) {
            try {
                return vadEngine != null ? vadEngine.vad_status() : 0;
            } catch (Exception e) {
                reportError("vad_status", e);
                return 0;
            }
        }
    }

    @Override
    public int vad_silence_status() {
        if (!ready.get() || errorCount.get() >= 3) {
            return 0;
        }
        synchronized (lock) {
            try {
                return vadEngine != null ? vadEngine.vad_silence_status() : 0;
            } catch (Exception e) {
                reportError("vad_silence_status", e);
                return 0;
            }
        }
    }

    @Override
    public void reset() {
        // reset does not check ready. The error count is cleared only if vad_reset returns
        // normally; if it throws, the count goes up instead.
        synchronized (lock) {
            try {
                if (vadEngine != null) {
                    vadEngine.vad_reset();
                }
                errorCount.set(0); // 重置时清零错误
            } catch (Exception e) {
                reportError("reset", e);
            }
        }
    }

    @Override
    public void setConfig(Config config) {
        // context is set by init, so before init this method does nothing.
        if (context == null) {
            return;
        }
        synchronized (lock) {
            try {
                if (vadEngine != null) {
                    // The engine is reinitialised through the static init from a models folder in
                    // the app's files directory, with config's string form. This happens only when
                    // an engine instance already exists.
                    String enginePath = new File(context.getApplicationContext().getFilesDir(), "models").getAbsolutePath();
                    imslvad.init(enginePath, config.toString());
                }
            } catch (Exception e) {
                reportError("setConfig", e);
            }
        }
    }

    /**
     * The sensitivity value is ignored.
     */
    @Override
    public void setSpeechStartSensitivity(int sensitivity) {
    }
}
