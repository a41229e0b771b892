package com.pritezo.wearkit.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.pritezo.wearkit.base.internal.BluetoothHelperImpl;

import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;

/**
 * The phone's Bluetooth: adapter, its state, bonded and connected devices, and the addresses that
 * the kits hold (in use) or cached (seen while the adapter is on).
 */
public interface BluetoothHelper {

    static BluetoothHelper newInstance(Context context, String tagPrefix) {
        return new BluetoothHelperImpl(context, tagPrefix);
    }

    Set<BluetoothDevice> getBondedDevices();

    List<BluetoothDevice> getConnectedDevices();

    BluetoothAdapter getBluetoothAdapter();

    BluetoothManager getBluetoothManager();

    boolean hasAdapter();

    boolean isAdapterEnabled();

    boolean isLocationEnabled();

    /** @deprecated use {@link #observeAdapterEnabled(boolean)} with false. */
    @Deprecated
    Observable<Boolean> observerAdapterEnabled();

    /** The adapter's usable state as it changes; with initialValue, the current one first. */
    Observable<Boolean> observeAdapterEnabled(boolean initialValue);

    /** Returns whether the address was not held yet. */
    boolean addDeviceHold(String address);

    /** Returns whether the address was held. */
    boolean removeDeviceHold(String address);

    void addDeviceCached(String address);

    boolean isDeviceCached(String address);

    void release();
}
