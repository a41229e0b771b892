/*
 * Listens for RcspAuth results and turns them into device-status updates and callbacks on the
 * owning RcspOpImpl. On success the device is marked authenticated and handling continues in the
 * outer class. A failure is passed on as an error followed by a failed init, except for code
 * 40977.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.util.JL_Log;

class RcspOpImpl$1 implements RcspAuth.OnRcspAuthListener {
    final /* synthetic */ RcspOpImpl this$0;

    RcspOpImpl$1(RcspOpImpl rcspOpImpl) {
        this.this$0 = rcspOpImpl;
    }

    @Override
    public void onInitResult(boolean result) {
        JL_Log.d(this.this$0.tag, "onInitResult", "" + result);
    }

    @Override
    public void onAuthSuccess(BluetoothDevice device) {
        this.this$0.deviceStatusManager.updateDeviceIsAuth(device, true);
        RcspOpImpl.access$62400(this.this$0, device);
    }

    @Override
    public void onAuthFailed(BluetoothDevice device, int errorCode, String message) {
        // Code 40977 is not treated as a failure; it takes the same path as onAuthSuccess.
        if (errorCode != 40977) {
            this.this$0.deviceStatusManager.updateDeviceIsAuth(device, false);
            this.this$0.callbackManager.onRcspError(device, OTAError.buildError(20481, errorCode, message));
            // The error is reported first, then init is reported as failed.
            this.this$0.callbackManager.onRcspInit(device, false);
            return;
        }
        onAuthSuccess(device);
    }
}
