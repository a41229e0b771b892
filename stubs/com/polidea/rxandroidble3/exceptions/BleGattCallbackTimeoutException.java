// Stand-in for RxAndroidBle3 (not served): the device did not answer a GATT operation in time.
package com.polidea.rxandroidble3.exceptions;

public class BleGattCallbackTimeoutException extends BleGattException {
    public BleGattCallbackTimeoutException(String message) {
        super(-1, message);
    }
}
