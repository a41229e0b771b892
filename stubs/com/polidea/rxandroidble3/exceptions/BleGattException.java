// Stand-in for RxAndroidBle3 (not served): a GATT operation failed.
package com.polidea.rxandroidble3.exceptions;

public class BleGattException extends BleException {
    private final int status;

    public BleGattException(int status, String message) {
        super(message + " (status " + status + ")");
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
