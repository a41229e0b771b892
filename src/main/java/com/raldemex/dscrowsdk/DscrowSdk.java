/*
 * Declares JNI entry points into the dscrow_sdk native library, which the static block loads when
 * the class is initialized; the other methods take the long handle returned by nativeCreate.
 */
package com.raldemex.dscrowsdk;

public class DscrowSdk {
    public static native int getLastAuthError();

    public static native long nativeCreate(String appId, String appKey, String appSecret);

    public static native void nativeDestroy(long handle);

    public static native int nativeProcess(long handle, short[] input, short[] output);

    public static native void nativeReset(long handle);

    public static native void setUseProductionEnv(boolean useProduction);

    static {
        System.loadLibrary("dscrow_sdk");
    }
}
