package com.obmetor.rsvad.verify;

import com.obmetor.rsvad.L;

/**
 * Stand-in for the RSVad SDK's background licence retry result: a licence that the server gives
 * later and that passes validation is stored; a failure is only logged.
 */
public class BackgroundRetryCallback implements ModernLicenseRequest.LicenseCallback {
    private final LicenseNetworkManager manager;
    private final String licenseKey;
    private final String machineId;

    public BackgroundRetryCallback(LicenseNetworkManager manager, String licenseKey, String machineId) {
        this.manager = manager;
        this.licenseKey = licenseKey;
        this.machineId = machineId;
    }

    @Override
    public void onSuccess(LicenseResponse.Data licenseData) {
        if (manager.validateLicense(licenseData, licenseKey)) {
            LicenseStorageManager.getInstance().saveLicense(licenseData.toJsonString());
            L.d("Background retry stored the licence for " + machineId);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        L.e("Background retry failed: code=" + errorCode + ", message=" + errorMessage);
    }
}
