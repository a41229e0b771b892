/*
 * Binds one GATT link to a shared handler: at construction the handler receives the notifications
 * and a write function, and at release it detaches that function and the notifications stop.
 * Writes that fit one batch go out as a single characteristic write, longer ones as a long write
 * split into batches.
 */
package com.pritezo.wearkit.base.connector

import com.polidea.rxandroidble3.exceptions.BleException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * A Bluetooth LE link whose notifications go to the [handler] and through which the handler
 * writes; longer writes are split into batches of the MTU.
 */
class SimpleBleConnection(
    params: Params,
    private val handler: AbsSimpleConnectionHandler,
) : BleBaseConnection(params) {

    class Factory(private val handler: AbsSimpleConnectionHandler) : BleBaseConnection.Factory<SimpleBleConnection> {
        override fun create(params: Params): SimpleBleConnection = SimpleBleConnection(params, handler)
    }

    private val write: (ByteArray) -> Completable = { data ->
        if (data.size <= mtuMaxBatchSize) {
            rxBleConnection.writeCharacteristic(writeCharacteristic, data).ignoreElement()
        } else {
            rxBleConnection.createNewLongWriteBuilder()
                .setBytes(data)
                .setCharacteristic(writeCharacteristic)
                .setMaxBatchSize(mtuMaxBatchSize)
                .build()
                .ignoreElements()
        }
    }

    private val readDisposable: Disposable = notifyObservable.subscribe(handler::onReadData) { }

    init {
        handler.attach(write)
    }

    override fun release(disconnectedException: BleException) {
        handler.detach(write)
        readDisposable.dispose()
    }
}
