// Stand-in for RxAndroidBle3 (not served): a GATT operation could not be started.
package com.polidea.rxandroidble3.exceptions;

public class BleGattCannotStartException extends BleGattException {
    public BleGattCannotStartException(int status, String message) {
        super(status, message);
    }
}
