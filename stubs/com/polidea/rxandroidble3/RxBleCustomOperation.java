// Stand-in for RxAndroidBle3 (not served), no part of that library: an operation that works on
// the GATT client directly, queued with RxBleConnection.queue.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGatt;

import com.polidea.rxandroidble3.internal.connection.RxBleGattCallback;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

public interface RxBleCustomOperation<T> {
    Observable<T> asObservable(BluetoothGatt bluetoothGatt, RxBleGattCallback rxBleGattCallback, Scheduler scheduler);
}
