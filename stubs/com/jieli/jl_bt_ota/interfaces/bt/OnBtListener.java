// Stand-in for JieLi's OTA library (vendor AAR, not served): the Bluetooth events the library hears.
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

public interface OnBtListener {
    void onConnection(BluetoothDevice device, int status);

    void onReceivedData(BluetoothDevice device, byte[] data);
}
