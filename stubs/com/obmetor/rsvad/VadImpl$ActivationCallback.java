package com.obmetor.rsvad;

import com.obmetor.rsvad.verify.LicenseResponse;
import com.obmetor.rsvad.verify.SDKLicenseManager;

import java.io.File;

import cn.org.vad.imslvad;

/**
 * Stand-in for the RSVad SDK's activation result handler of VadImpl: on a licence that the
 * licence manager accepted, the engine is set up and VadImpl becomes ready; a refusal reaches the
 * init callback as a failure.
 */
public class VadImpl$ActivationCallback implements SDKLicenseManager.LicenseCallback {
    private final VadImpl vad;
    private final String fingerprint;
    private final Config config;
    private final InitCallback callback;

    public VadImpl$ActivationCallback(VadImpl vad, String fingerprint, Config config, InitCallback callback) {
        this.vad = vad;
        this.fingerprint = fingerprint;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onSuccess(LicenseResponse.Data licenseData) {
        synchronized (vad.lock) {
            String enginePath = new File(vad.context.getApplicationContext().getFilesDir(), "models").getAbsolutePath();
            imslvad.init(enginePath, String.valueOf(config));
            vad.vadEngine = new imslvad();
            vad.errorCount.set(0);
            vad.ready.set(true);
        }
        L.d("VadImpl", "activated for " + fingerprint);
        if (callback != null) {
            callback.onSuccess(0, licenseData);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        vad.ready.set(false);
        if (callback != null) {
            callback.onFailure(errorCode, errorMessage);
        }
    }
}
