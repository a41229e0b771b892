// Stand-in for RxAndroidBle3 (not served): the Bluetooth adapter was turned off.
package com.polidea.rxandroidble3.exceptions;

public class BleAdapterDisabledException extends BleException {
    public BleAdapterDisabledException() {
        super("Bluetooth adapter disabled");
    }
}
