// Stand-in for JieLi's OTA library (vendor AAR, not served): hands the session events to the
// registered callbacks.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.util.concurrent.CopyOnWriteArrayList;

class RcspCallbackManager {
    private final CopyOnWriteArrayList<OnRcspCallback> callbacks = new CopyOnWriteArrayList<>();

    void add(OnRcspCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    void clear() {
        callbacks.clear();
    }

    void onRcspInit(BluetoothDevice device, boolean isInit) {
        for (OnRcspCallback callback : callbacks) {
            callback.onRcspInit(device, isInit);
        }
    }

    void onRcspError(BluetoothDevice device, BaseError error) {
        for (OnRcspCallback callback : callbacks) {
            callback.onRcspError(device, error);
        }
    }
}
