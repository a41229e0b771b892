/*
 * Binds one SPP socket to a shared handler: bytes read from the socket reach the handler, and the
 * handler gets a write function whose Completable blocks on the socket when subscribed.
 */
package com.pritezo.wearkit.base.connector

import com.polidea.rxandroidble3.exceptions.BleException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * An SPP link whose incoming bytes go to the [handler] and through which the handler writes.
 */
class SimpleSppConnection(
    params: Params,
    private val handler: AbsSimpleConnectionHandler,
) : SppBaseConnection(params) {

    class Factory(private val handler: AbsSimpleConnectionHandler) : SppBaseConnection.Factory<SimpleSppConnection> {
        override fun create(params: Params): SimpleSppConnection = SimpleSppConnection(params, handler)
    }

    private val write: (ByteArray) -> Completable = { data -> Completable.fromAction { writeData(data) } }

    private val readDisposable: Disposable =
        createReadObservable(this, 1024).subscribe(handler::onReadData) { }

    init {
        handler.attach(write)
    }

    override fun release(disconnectedException: BleException) {
        handler.detach(write)
        // Disposing before super closes the socket means the read that the closing unblocks finds
        // its emitter disposed, so tryOnError delivers no error.
        readDisposable.dispose()
        super.release(disconnectedException)
    }
}
