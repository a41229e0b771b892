// Stand-in for the pay-certification library (vendor AAR, not served): the outcome of a device's
// certification.
package com.android.mltcode.paycertification.call;

public interface VerificationListener {
    void onSuccess();

    void onError(int errorCode);

    void onUnknown(int errorCode);
}
