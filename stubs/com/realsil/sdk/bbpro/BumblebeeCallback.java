// Stand-in for Realtek's Bluetooth SDK (not to be had): the callback of a connection manager.
package com.realsil.sdk.bbpro;

public abstract class BumblebeeCallback {
    /** The connection's state changed to [state] (see PeripheralConnectionManager). */
    public void onStateChanged(int state) {
    }
}
