// Stand-in for RxAndroidBle3 (not served), no part of that library: the Bluetooth device itself,
// played by whoever plays the device (a test, or a run). It advertises with a name, an RSSI and
// manufacturer data, offers GATT services, takes the writes the phone makes and sends the
// notifications its player gives it. Registered peripherals are found by every RxBleClient.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class RxBlePeripheral {

    private static final Map<String, RxBlePeripheral> REGISTERED = new ConcurrentHashMap<>();

    /** One write the phone made: the characteristic and the bytes. */
    public static final class Write {
        public final UUID characteristic;
        public final byte[] value;

        public Write(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /** One notification the device sends. */
    static final class Notification {
        final UUID characteristic;
        final byte[] value;

        Notification(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    private final String macAddress;
    private final String name;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();
    private final Subject<Write> writes = PublishSubject.<Write>create().toSerialized();
    private final Subject<Notification> notifications = PublishSubject.<Notification>create().toSerialized();
    private final Subject<BleDisconnectedException> links = PublishSubject.<BleDisconnectedException>create().toSerialized();
    private volatile int rssi = -60;
    private volatile int mtu = 23;
    private volatile boolean connectable = true;

    public RxBlePeripheral(String macAddress, String name) {
        this.macAddress = macAddress;
        this.name = name;
    }

    public static void register(RxBlePeripheral peripheral) {
        REGISTERED.put(peripheral.macAddress, peripheral);
    }

    public static void unregister(String macAddress) {
        REGISTERED.remove(macAddress);
    }

    public static void clear() {
        REGISTERED.clear();
    }

    static RxBlePeripheral find(String macAddress) {
        return macAddress == null ? null : REGISTERED.get(macAddress);
    }

    static Collection<RxBlePeripheral> all() {
        return REGISTERED.values();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public RxBlePeripheral addService(BluetoothGattService service) {
        services.add(service);
        return this;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    public RxBlePeripheral setManufacturerData(int companyId, byte[] data) {
        manufacturerData.put(companyId, data);
        return this;
    }

    public SparseArray<byte[]> getManufacturerData() {
        return manufacturerData;
    }

    public RxBlePeripheral setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public int getRssi() {
        return rssi;
    }

    /** The largest MTU the device accepts; a request for more gets this. */
    public RxBlePeripheral setMtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public int getMtu() {
        return mtu;
    }

    /** A device that is not connectable fails every connection attempt. */
    public RxBlePeripheral setConnectable(boolean connectable) {
        this.connectable = connectable;
        return this;
    }

    public boolean isConnectable() {
        return connectable;
    }

    /** What the phone writes, as it writes it. */
    public Observable<Write> writes() {
        return writes;
    }

    /** Sends a notification on the characteristic to every phone that listens to it. */
    public void notify(UUID characteristic, byte[] value) {
        notifications.onNext(new Notification(characteristic, value));
    }

    /** Drops the link to every connected phone. */
    public void disconnect() {
        links.onNext(new BleDisconnectedException(macAddress, 19));
    }

    void onWrite(UUID characteristic, byte[] value) {
        writes.onNext(new Write(characteristic, value));
    }

    Observable<byte[]> notificationsOf(UUID characteristic) {
        return notifications.filter(n -> n.characteristic.equals(characteristic)).map(n -> n.value);
    }

    Observable<BleDisconnectedException> linkLosses() {
        return links;
    }
}
