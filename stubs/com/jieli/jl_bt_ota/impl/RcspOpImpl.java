// Stand-in for JieLi's OTA library (vendor AAR, not served): the session beneath the OTA manager,
// with the members that the tree's RcspOpImpl$1 and RcspOpImpl$2 (its auth and Bluetooth
// listeners) call. The device is played by whoever plays it, in this stand-in's plain exchange
// after the check (see RcspAuth): the library sends [0x02, size (4 bytes, big-endian)]; the device
// asks for pieces with [0x03, offset (4), length (2)], each answered with [0x03, offset (4), data];
// it ends with [0x04, code high, code low], code 0 meaning the firmware was taken.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.OTAError;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public abstract class RcspOpImpl {
    static final byte OP_ENTER = 0x02;
    static final byte OP_READ = 0x03;
    static final byte OP_RESULT = 0x04;
    /** Code of an upgrade the device did not take; its own code is the sub-code. */
    public static final int ERR_OTA_FAILED = 0x4000;
    public static final int ERR_FIRMWARE_FILE = 0x4001;
    public static final int ERR_NOT_READY = 0x4002;

    protected final String tag = "RcspOpImpl";
    final DeviceStatusManager deviceStatusManager = new DeviceStatusManager();
    final RcspCallbackManager callbackManager = new RcspCallbackManager();
    private final RcspAuth rcspAuth;
    private final OnBtListener btListener;
    private BluetoothOTAConfigure configure = BluetoothOTAConfigure.createDefault();
    private volatile IUpgradeCallback upgradeCallback;
    private volatile byte[] firmware;

    protected RcspOpImpl() {
        rcspAuth = new RcspAuth(this::sendDataToDevice, new RcspOpImpl$1(this));
        btListener = new RcspOpImpl$2(this);
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) {
        this.configure = configure;
    }

    public void addOnRcspCallback(OnRcspCallback callback) {
        callbackManager.add(callback);
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        btListener.onConnection(device, status);
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        btListener.onReceivedData(device, data);
    }

    public boolean isOTA() {
        return upgradeCallback != null;
    }

    public void startOTA(IUpgradeCallback callback) {
        BluetoothDevice device = getConnectedDevice();
        if (!deviceStatusManager.isAuth(device)) {
            callback.onError(OTAError.buildError(ERR_NOT_READY, 0, "device not ready"));
            return;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(new File(configure.getFirmwareFilePath()).toPath());
        } catch (IOException | RuntimeException e) {
            callback.onError(OTAError.buildError(ERR_FIRMWARE_FILE, 0, "firmware file: " + e.getMessage()));
            return;
        }
        firmware = data;
        upgradeCallback = callback;
        callback.onStartOTA();
        sendDataToDevice(device, ByteBuffer.allocate(5).put(OP_ENTER).putInt(data.length).array());
    }

    public void release() {
        upgradeCallback = null;
        firmware = null;
        callbackManager.clear();
    }

    private void onAuthOk(BluetoothDevice device) {
        callbackManager.onRcspInit(device, true);
    }

    private void handleConnection(BluetoothDevice device, int status) {
        if (status == 1) {
            if (configure.isUseAuthDevice()) {
                rcspAuth.startAuth(device);
            } else {
                deviceStatusManager.updateDeviceIsAuth(device, true);
                onAuthOk(device);
            }
        } else if (status == 0) {
            deviceStatusManager.updateDeviceIsAuth(device, false);
        }
    }

    private void handleData(BluetoothDevice device, byte[] data) {
        if (data == null || data.length == 0 || rcspAuth.handleAuthData(device, data)) {
            return;
        }
        IUpgradeCallback callback = upgradeCallback;
        byte[] file = firmware;
        if (callback == null || file == null) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(data, 1, data.length - 1);
        if (data[0] == OP_READ && data.length >= 7) {
            int offset = in.getInt();
            int end = Math.min(file.length, offset + (in.getShort() & 0xFFFF));
            if (offset < 0 || offset > end) {
                return;
            }
            byte[] piece = Arrays.copyOfRange(file, offset, end);
            sendDataToDevice(device, ByteBuffer.allocate(5 + piece.length).put(OP_READ).putInt(offset).put(piece).array());
            callback.onProgress(0, file.length == 0 ? 100f : end * 100f / file.length);
        } else if (data[0] == OP_RESULT && data.length >= 3) {
            int code = in.getShort() & 0xFFFF;
            upgradeCallback = null;
            firmware = null;
            if (code == 0) {
                callback.onStopOTA();
            } else {
                callback.onError(OTAError.buildError(ERR_OTA_FAILED, code, "upgrade failed"));
            }
        }
    }

    static void access$62400(RcspOpImpl impl, BluetoothDevice device) {
        impl.onAuthOk(device);
    }

    static void access$62500(RcspOpImpl impl, BluetoothDevice device, int status) {
        impl.handleConnection(device, status);
    }

    static void access$62600(RcspOpImpl impl, BluetoothDevice device, byte[] data) {
        impl.handleData(device, data);
    }
}
