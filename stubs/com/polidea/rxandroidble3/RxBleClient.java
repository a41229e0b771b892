// Stand-in for RxAndroidBle3 (not served): the phone's Bluetooth LE client. Devices are the
// RxBlePeripherals that their players registered; a scan finds those that advertise.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.polidea.rxandroidble3.exceptions.BleScanException;
import com.polidea.rxandroidble3.scan.ScanFilter;
import com.polidea.rxandroidble3.scan.ScanRecord;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.rxjava3.core.Observable;

public class RxBleClient {

    public enum State {
        BLUETOOTH_NOT_AVAILABLE, LOCATION_PERMISSION_NOT_GRANTED, BLUETOOTH_NOT_ENABLED, LOCATION_SERVICES_NOT_ENABLED, READY
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Map<String, RxBleDevice> devices = new ConcurrentHashMap<>();

    protected RxBleClient(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public static RxBleClient create(Context context) {
        return new RxBleClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public RxBleDevice getBleDevice(String macAddress) {
        return devices.computeIfAbsent(macAddress, mac -> new RxBleDevice(mac, adapter));
    }

    /** Whether the app may connect: BLUETOOTH_CONNECT granted, or an Android before 12 that has none. */
    public boolean isConnectRuntimePermissionGranted() {
        return android.os.Build.VERSION.SDK_INT < 31
                || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks only the adapter, so it never returns LOCATION_PERMISSION_NOT_GRANTED or
     * LOCATION_SERVICES_NOT_ENABLED, unlike RxAndroidBle, which also checks location permission
     * and services.
     */
    public State getState() {
        if (adapter == null) return State.BLUETOOTH_NOT_AVAILABLE;
        if (!adapter.isEnabled()) return State.BLUETOOTH_NOT_ENABLED;
        return State.READY;
    }

    /**
     * Emits one result for each registered peripheral that matches a filter (any, with none) and
     * then keeps scanning until disposed.
     */
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        // Ignores the scan settings and reads the registered peripherals once per subscription, so
        // a peripheral registered later never shows up, unlike a real scan that reports devices as
        // they advertise.
        return Observable.defer(() -> {
            if (adapter == null) return Observable.error(new BleScanException(BleScanException.BLUETOOTH_NOT_AVAILABLE));
            if (!adapter.isEnabled()) return Observable.error(new BleScanException(BleScanException.BLUETOOTH_DISABLED));
            List<ScanResult> results = new ArrayList<>();
            for (RxBlePeripheral peripheral : RxBlePeripheral.all()) {
                ScanResult result = new ScanResult(getBleDevice(peripheral.getMacAddress()), peripheral.getRssi(),
                        System.nanoTime(), new ScanRecord(peripheral.getName(), peripheral.getManufacturerData()));
                if (matches(result, scanFilters)) results.add(result);
            }
            return Observable.fromIterable(results).concatWith(Observable.never());
        });
    }

    private static boolean matches(ScanResult result, ScanFilter[] filters) {
        if (filters == null || filters.length == 0) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }
}
