// Stand-in for JieLi's OTA library (vendor AAR, not served): which devices passed the check.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

class DeviceStatusManager {
    private final Set<String> authed = new HashSet<>();

    synchronized void updateDeviceIsAuth(BluetoothDevice device, boolean isAuth) {
        if (device == null) {
            return;
        }
        if (isAuth) {
            authed.add(device.getAddress());
        } else {
            authed.remove(device.getAddress());
        }
    }

    synchronized boolean isAuth(BluetoothDevice device) {
        return device != null && authed.contains(device.getAddress());
    }
}
