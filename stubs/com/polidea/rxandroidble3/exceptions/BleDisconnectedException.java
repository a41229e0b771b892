// Stand-in for RxAndroidBle3 (not served): the link to a device was lost or could not be made.
package com.polidea.rxandroidble3.exceptions;

public class BleDisconnectedException extends BleException {

    public static final int UNKNOWN_STATUS = -1;

    public final String bluetoothDeviceAddress;
    public final int state;

    public BleDisconnectedException() {
        this("", UNKNOWN_STATUS);
    }

    public BleDisconnectedException(String bluetoothDeviceAddress) {
        this(bluetoothDeviceAddress, UNKNOWN_STATUS);
    }

    public BleDisconnectedException(String bluetoothDeviceAddress, int status) {
        super("Disconnected from " + bluetoothDeviceAddress + " with status " + status);
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        this.state = status;
    }

    public BleDisconnectedException(Throwable cause, String bluetoothDeviceAddress, int status) {
        super("Disconnected from " + bluetoothDeviceAddress + " with status " + status, cause);
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        this.state = status;
    }

    /** The link was lost because the adapter was turned off: the cause is a {@link BleAdapterDisabledException}. */
    public static BleDisconnectedException adapterDisabled(String bluetoothDeviceAddress) {
        return new BleDisconnectedException(new BleAdapterDisabledException(), bluetoothDeviceAddress, UNKNOWN_STATUS);
    }
}
