package com.pellanex.sdk.core.auth.model;

/** Stand-in for the vendor SDK's device registration answer. */
public class DeviceRegisterRespBean {
    private String productKey;
    private String deviceName;
    private String deviceSecret;

    public String getProductKey() { return productKey; }
    public String getDeviceName() { return deviceName; }
    public String getDeviceSecret() { return deviceSecret; }

    @Override
    public String toString() {
        return "DeviceRegisterRespBean{productKey=" + productKey + ", deviceName=" + deviceName + "}";
    }
}
