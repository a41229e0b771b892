// Stand-in for RxAndroidBle3 (not served), no part of that library: the GATT link to an
// RxBlePeripheral. Writes go to the peripheral's player, notifications come from it.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble3.exceptions.BleGattException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

class PeripheralConnection implements RxBleConnection {

    private final RxBlePeripheral peripheral;
    private volatile boolean open = true;
    private volatile int mtu = GATT_MTU_MINIMUM;

    PeripheralConnection(RxBlePeripheral peripheral) {
        this.peripheral = peripheral;
    }

    void close() {
        open = false;
    }

    private Completable checkOpen() {
        return Completable.defer(() -> open
                ? Completable.complete()
                : Completable.error(new BleDisconnectedException(peripheral.getMacAddress())));
    }

    @Override
    public Single<RxBleDeviceServices> discoverServices() {
        return checkOpen().andThen(Single.fromCallable(() -> new RxBleDeviceServices(peripheral.getServices())));
    }

    @Override
    public Single<Integer> requestMtu(int requested) {
        return checkOpen().andThen(Single.fromCallable(() -> {
            mtu = Math.max(GATT_MTU_MINIMUM, Math.min(requested, peripheral.getMtu()));
            return mtu;
        }));
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    @Override
    public Single<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        return writeCharacteristic(characteristic.getUuid(), data);
    }

    @Override
    public Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {
        return checkOpen().andThen(Single.fromCallable(() -> {
            byte[] copy = Arrays.copyOf(data, data.length);
            peripheral.onWrite(characteristicUuid, copy);
            return copy;
        }));
    }

    /**
     * setupMode is ignored here, while in RxAndroidBle it decides how the notification descriptor
     * is written before the stream is emitted.
     */
    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic, NotificationSetupMode setupMode) {
        return setupNotification(characteristic.getUuid());
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic) {
        return setupNotification(characteristic.getUuid());
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid) {
        // Emits the notification stream once and stays subscribed, as the set-up stays on.
        return checkOpen().andThen(Observable.just(peripheral.notificationsOf(characteristicUuid))
                .concatWith(Observable.never()));
    }

    @Override
    public LongWriteOperationBuilder createNewLongWriteBuilder() {
        return new LongWriteOperationBuilder() {
            private byte[] bytes = new byte[0];
            private UUID uuid;
            // This default stays at the minimum MTU less the write overhead even after requestMtu
            // raises the MTU, unlike RxAndroidBle, whose long write by default takes the current
            // MTU less the overhead.
            private int maxBatchSize = GATT_MTU_MINIMUM - GATT_WRITE_MTU_OVERHEAD;
            private WriteOperationRetryStrategy retryStrategy;

            @Override
            public LongWriteOperationBuilder setBytes(byte[] bytes) {
                this.bytes = bytes;
                return this;
            }

            @Override
            public LongWriteOperationBuilder setCharacteristicUuid(UUID uuid) {
                this.uuid = uuid;
                return this;
            }

            @Override
            public LongWriteOperationBuilder setCharacteristic(BluetoothGattCharacteristic characteristic) {
                this.uuid = characteristic.getUuid();
                return this;
            }

            @Override
            public LongWriteOperationBuilder setMaxBatchSize(int maxBatchSize) {
                this.maxBatchSize = maxBatchSize;
                return this;
            }

            @Override
            public LongWriteOperationBuilder setWriteOperationRetryStrategy(WriteOperationRetryStrategy retryStrategy) {
                this.retryStrategy = retryStrategy;
                return this;
            }

            @Override
            public Observable<byte[]> build() {
                List<byte[]> batches = new ArrayList<>();
                for (int offset = 0; offset < bytes.length; offset += maxBatchSize) {
                    batches.add(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + maxBatchSize)));
                }
                UUID target = uuid;
                WriteOperationRetryStrategy strategy = retryStrategy;
                // Emits each batch as it is written, unlike RxAndroidBle, whose long write emits
                // the whole byte array once after all batches are done.
                return Observable.range(0, batches.size())
                        .concatMap(index -> {
                            Observable<byte[]> write = writeCharacteristic(target, batches.get(index)).toObservable();
                            if (strategy == null) {
                                return write;
                            }
                            // Only GATT errors go to the strategy; any other error ends the write.
                            return write.retryWhen(errors -> Observable.wrap(strategy.apply(errors.map(error -> {
                                if (error instanceof BleGattException) {
                                    return new WriteOperationRetryStrategy.LongWriteFailure(index, (BleGattException) error);
                                }
                                throw (error instanceof Exception) ? (Exception) error : new RuntimeException(error);
                            }))));
                        });
            }
        };
    }
}
