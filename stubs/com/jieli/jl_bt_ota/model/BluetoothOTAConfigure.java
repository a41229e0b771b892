// Stand-in for JieLi's OTA library (vendor AAR, not served): the settings of an upgrade session.
package com.jieli.jl_bt_ota.model;

import com.jieli.jl_bt_ota.model.ble.BleConnectParam;

public class BluetoothOTAConfigure {
    private int priority;
    private boolean needChangeMtu;
    private boolean useAuthDevice;
    private int mtu = 20;
    private String firmwareFilePath;
    private boolean useReconnect;
    private BleConnectParam bleConnectParam;
    private int bleScanMode;

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    public BluetoothOTAConfigure setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public BluetoothOTAConfigure setNeedChangeMtu(boolean needChangeMtu) {
        this.needChangeMtu = needChangeMtu;
        return this;
    }

    public BluetoothOTAConfigure setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
        return this;
    }

    public boolean isUseAuthDevice() {
        return useAuthDevice;
    }

    public BluetoothOTAConfigure setMtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public int getMtu() {
        return mtu;
    }

    public BluetoothOTAConfigure setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
        return this;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public BluetoothOTAConfigure setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
        return this;
    }

    public BluetoothOTAConfigure setBleConnectParam(BleConnectParam bleConnectParam) {
        this.bleConnectParam = bleConnectParam;
        return this;
    }

    public BluetoothOTAConfigure setBleScanMode(int bleScanMode) {
        this.bleScanMode = bleScanMode;
        return this;
    }
}
