// Stand-in for Realtek's Bluetooth SDK (not to be had): the Bluetooth Classic link to one
// earphone-class device. No such device can be reached here: a connection attempt is refused
// (state STATE_CONNECT_FAILED) and no model gets answers.
package com.realsil.sdk.bbpro;

import com.realsil.sdk.audioconnect.localplayback.LocalPlaybackModelClient;
import com.realsil.sdk.bbpro.core.peripheral.ConnectionParameters;

import java.util.concurrent.CopyOnWriteArrayList;

public class PeripheralConnectionManager {

    public static final int STATE_CONNECT_FAILED = 260;
    /** startConnect's answer when no device can be reached. */
    public static final int ERROR_NO_DEVICE = 1;

    private final String address;
    private final CopyOnWriteArrayList<BumblebeeCallback> callbacks = new CopyOnWriteArrayList<>();
    private BeeProParams params;

    PeripheralConnectionManager(String address) {
        this.address = address;
    }

    public void initialize(BeeProParams params) {
        this.params = params;
    }

    public void registerModel(LocalPlaybackModelClient client) {
    }

    public void addManagerCallback(BumblebeeCallback callback) {
        callbacks.add(callback);
    }

    public void removeManagerCallback(BumblebeeCallback callback) {
        callbacks.remove(callback);
    }

    /** Tries to connect; returns 0 when the attempt started, an error otherwise. */
    public int startConnect(ConnectionParameters parameters) {
        for (BumblebeeCallback callback : callbacks) {
            callback.onStateChanged(STATE_CONNECT_FAILED);
        }
        return ERROR_NO_DEVICE;
    }

    public void disconnect() {
    }
}
