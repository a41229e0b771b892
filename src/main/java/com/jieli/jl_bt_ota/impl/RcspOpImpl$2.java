/*
 * Forwards Bluetooth connection changes and received data unchanged to the owning RcspOpImpl
 * through its accessor methods, keeping no state of its own.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;

class RcspOpImpl$2 implements OnBtListener {
    final /* synthetic */ RcspOpImpl this$0;

    RcspOpImpl$2(RcspOpImpl rcspOpImpl) {
        this.this$0 = rcspOpImpl;
    }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
        RcspOpImpl.access$62500(this.this$0, device, status);
    }

    @Override
    public void onReceivedData(BluetoothDevice device, byte[] data) {
        RcspOpImpl.access$62600(this.this$0, device, data);
    }
}
