// Stand-in for JieLi's OTA library (vendor AAR, not served): the outcome of the session set-up.
package com.jieli.jl_bt_ota.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface OnRcspCallback {
    void onRcspInit(BluetoothDevice device, boolean isInit);

    void onRcspError(BluetoothDevice device, BaseError error);
}
