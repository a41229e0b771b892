// Stand-in for JieLi's OTA library (vendor AAR, not served): the OTA manager that an app extends,
// handing the library its link (see RcspOpImpl for the exchange this stand-in plays).
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

public abstract class BluetoothOTAManager extends RcspOpImpl {
    protected final Context context;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);
}
