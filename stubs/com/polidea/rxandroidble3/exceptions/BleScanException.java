// Stand-in for RxAndroidBle3 (not served): a scan could not be started.
package com.polidea.rxandroidble3.exceptions;

/**
 * Holds fewer reason codes than RxAndroidBle's own class.
 */
public class BleScanException extends BleException {
    public static final int BLUETOOTH_CANNOT_START = 0;
    public static final int BLUETOOTH_DISABLED = 1;
    public static final int BLUETOOTH_NOT_AVAILABLE = 2;
    public static final int LOCATION_PERMISSION_MISSING = 3;
    public static final int LOCATION_SERVICES_DISABLED = 4;
    public static final int UNKNOWN_ERROR_CODE = Integer.MAX_VALUE;

    private final int reason;

    public BleScanException(int reason) {
        super("Scan failed with reason " + reason);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
