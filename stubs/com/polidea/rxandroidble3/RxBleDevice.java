// Stand-in for RxAndroidBle3 (not served): a device the phone can connect to. The link is made to
// the RxBlePeripheral registered under the same address; with none, or one that is not
// connectable, the attempt fails as a real one that times out does.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class RxBleDevice {

    private final String macAddress;
    private final BluetoothAdapter adapter;
    private final BehaviorSubject<RxBleConnection.RxBleConnectionState> state =
            BehaviorSubject.createDefault(RxBleConnection.RxBleConnectionState.DISCONNECTED);

    RxBleDevice(String macAddress, BluetoothAdapter adapter) {
        this.macAddress = macAddress;
        this.adapter = adapter;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        RxBlePeripheral peripheral = RxBlePeripheral.find(macAddress);
        return peripheral == null ? null : peripheral.getName();
    }

    public BluetoothDevice getBluetoothDevice() {
        BluetoothAdapter a = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
        return a.getRemoteDevice(macAddress);
    }

    public RxBleConnection.RxBleConnectionState getConnectionState() {
        return state.getValue();
    }

    public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges() {
        return state.skip(1).distinctUntilChanged();
    }

    /**
     * Emits the connection once it is open and ends with a {@link BleDisconnectedException} when
     * the link is lost; disposing closes the link.
     */
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.defer(() -> {
            RxBlePeripheral peripheral = RxBlePeripheral.find(macAddress);
            if (adapter != null && !adapter.isEnabled()) {
                return Observable.error(BleDisconnectedException.adapterDisabled(macAddress));
            }
            if (peripheral == null || !peripheral.isConnectable()) {
                return Observable.error(new BleDisconnectedException(macAddress, 133));
            }
            PeripheralConnection connection = new PeripheralConnection(peripheral);
            state.onNext(RxBleConnection.RxBleConnectionState.CONNECTING);
            Observable<RxBleConnection> lost = peripheral.linkLosses().take(1)
                    .flatMap(e -> Observable.<RxBleConnection>error(e));
            return Observable.<RxBleConnection>just(connection)
                    .concatWith(lost)
                    .doOnNext(c -> state.onNext(RxBleConnection.RxBleConnectionState.CONNECTED))
                    .doFinally(() -> {
                        connection.close();
                        state.onNext(RxBleConnection.RxBleConnectionState.DISCONNECTED);
                    });
        });
    }

    @Override
    public String toString() {
        return "RxBleDevice{" + macAddress + "}";
    }
}
