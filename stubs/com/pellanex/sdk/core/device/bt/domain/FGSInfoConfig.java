package com.pellanex.sdk.core.device.bt.domain;

/** Stand-in for the vendor SDK's holder of the registered device's credentials. */
public final class FGSInfoConfig {
    public static String sProductKey;
    public static String sDeviceName;
    public static String sDeviceSecret;
    public static String sTimeStamp;
    public static String sonce;
}
