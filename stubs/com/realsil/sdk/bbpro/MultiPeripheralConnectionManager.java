// Stand-in for Realtek's Bluetooth SDK (not to be had): one connection manager per device.
package com.realsil.sdk.bbpro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class MultiPeripheralConnectionManager {

    private static MultiPeripheralConnectionManager instance;
    private final Map<String, PeripheralConnectionManager> managers = new HashMap<>();

    private MultiPeripheralConnectionManager() {
    }

    public static synchronized MultiPeripheralConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new MultiPeripheralConnectionManager();
        }
        return instance;
    }

    public synchronized PeripheralConnectionManager getPeripheralConnectionManager(String address) {
        String key = address == null ? "" : address;
        PeripheralConnectionManager manager = managers.get(key);
        if (manager == null) {
            manager = new PeripheralConnectionManager(address);
            managers.put(key, manager);
        }
        return manager;
    }
}
