package com.pellanex.sdk.core.device.bt.entity;

/** Stand-in for the vendor SDK's device info: Bluetooth MTU, free storage and receive memory. */
public class BleDeviceInfo {
    private int deviceInfoBleDeviceMtu;
    private int deviceStoryage;
    private int deviceMemory;

    public int getDeviceInfoBleDeviceMtu() { return deviceInfoBleDeviceMtu; }
    public void setDeviceInfoBleDeviceMtu(int mtu) { this.deviceInfoBleDeviceMtu = mtu; }
    public int getDeviceStoryage() { return deviceStoryage; }
    public void setDeviceStoryage(int storage) { this.deviceStoryage = storage; }
    public int getDeviceMemory() { return deviceMemory; }
    public void setDeviceMemory(int memory) { this.deviceMemory = memory; }

    @Override
    public String toString() {
        return "BleDeviceInfo{mtu=" + deviceInfoBleDeviceMtu + ", storage=" + deviceStoryage + ", memory=" + deviceMemory + "}";
    }
}
