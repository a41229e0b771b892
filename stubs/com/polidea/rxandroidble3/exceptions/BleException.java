// Stand-in for RxAndroidBle3 (not served): the base of its Bluetooth exceptions.
package com.polidea.rxandroidble3.exceptions;

public class BleException extends RuntimeException {
    public BleException() {
        super();
    }

    public BleException(String message) {
        super(message);
    }

    public BleException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleException(Throwable cause) {
        super(cause);
    }
}
