// Stand-in for JieLi's OTA library (vendor AAR, not served): the device check that opens a session.
// In this stand-in's plain exchange the library sends [0x01] and 16 random bytes, and the device
// answers [0x01, code high, code low], code 0 meaning the device passed.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import java.security.SecureRandom;
import java.util.function.BiFunction;

public class RcspAuth {
    static final byte OP_AUTH = 0x01;

    public interface OnRcspAuthListener {
        void onInitResult(boolean result);

        void onAuthSuccess(BluetoothDevice device);

        void onAuthFailed(BluetoothDevice device, int errorCode, String message);
    }

    private final BiFunction<BluetoothDevice, byte[], Boolean> sender;
    private final OnRcspAuthListener listener;

    public RcspAuth(BiFunction<BluetoothDevice, byte[], Boolean> sender, OnRcspAuthListener listener) {
        this.sender = sender;
        this.listener = listener;
        listener.onInitResult(true);
    }

    public void startAuth(BluetoothDevice device) {
        byte[] challenge = new byte[17];
        new SecureRandom().nextBytes(challenge);
        challenge[0] = OP_AUTH;
        if (!sender.apply(device, challenge)) {
            listener.onAuthFailed(device, 1, "auth data not sent");
        }
    }

    /** Takes the device's answer to the check; other packets are left to the caller. */
    public boolean handleAuthData(BluetoothDevice device, byte[] data) {
        if (data.length < 3 || data[0] != OP_AUTH) {
            return false;
        }
        int code = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        if (code == 0) {
            listener.onAuthSuccess(device);
        } else {
            listener.onAuthFailed(device, code, "device auth failed");
        }
        return true;
    }
}
