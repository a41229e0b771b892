// Stand-in for RxAndroidBle3 (not served): an open GATT link to a device.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import com.polidea.rxandroidble3.exceptions.BleGattException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;

public interface RxBleConnection {

    int GATT_MTU_MINIMUM = 23;
    int GATT_WRITE_MTU_OVERHEAD = 3;

    enum RxBleConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, DISCONNECTING
    }

    interface LongWriteOperationBuilder {
        LongWriteOperationBuilder setBytes(byte[] bytes);

        LongWriteOperationBuilder setCharacteristicUuid(UUID uuid);

        LongWriteOperationBuilder setCharacteristic(BluetoothGattCharacteristic characteristic);

        LongWriteOperationBuilder setMaxBatchSize(int maxBatchSize);

        /**
         * Decides what happens when the write of one batch fails with a GATT error: each failure
         * the strategy passes on retries that batch, an error it emits fails the long write.
         */
        LongWriteOperationBuilder setWriteOperationRetryStrategy(WriteOperationRetryStrategy retryStrategy);

        /** Writes the bytes in batches; emits each batch as it is written. */
        Observable<byte[]> build();
    }

    /** Sees the failed batch writes of a long write; see {@link LongWriteOperationBuilder}. */
    interface WriteOperationRetryStrategy extends ObservableTransformer<WriteOperationRetryStrategy.LongWriteFailure,
            WriteOperationRetryStrategy.LongWriteFailure> {

        /** One failed batch write: its index in the long write and the GATT error. */
        final class LongWriteFailure {
            private final int batchIndex;
            private final BleGattException cause;

            public LongWriteFailure(int batchIndex, BleGattException cause) {
                this.batchIndex = batchIndex;
                this.cause = cause;
            }

            public int getBatchIndex() {
                return batchIndex;
            }

            public BleGattException getCause() {
                return cause;
            }
        }
    }

    Single<RxBleDeviceServices> discoverServices();

    Single<Integer> requestMtu(int mtu);

    int getMtu();

    Single<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data);

    Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data);

    Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic, NotificationSetupMode setupMode);

    Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic);

    Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid);

    LongWriteOperationBuilder createNewLongWriteBuilder();

    /**
     * Runs an operation on the GATT client. The stand-in's links are played without a GATT
     * client, so such an operation fails.
     */
    default <T> Observable<T> queue(RxBleCustomOperation<T> operation) {
        return Observable.error(new com.polidea.rxandroidble3.exceptions.BleException(
                "no GATT client to run a custom operation on"));
    }
}
