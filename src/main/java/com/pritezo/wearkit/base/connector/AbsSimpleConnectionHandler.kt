package com.pritezo.wearkit.base.connector

import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.atomic.AtomicReference

/**
 * The kit's side of a simple link ([SimpleBleConnection], [SimpleSppConnection]): it receives every
 * chunk of bytes the device sends and writes bytes to the device while a link is open.
 */
abstract class AbsSimpleConnectionHandler {

    private val writer = AtomicReference<((ByteArray) -> Completable)?>(null)

    /** Called with each chunk of bytes the device sends. */
    abstract fun onReadData(data: ByteArray)

    /**
     * Writes [data] to the device when it is subscribed; null when no link is open.
     */
    fun writeDataAsync(data: ByteArray): Completable? {
        return writer.get()?.invoke(data)
    }

    internal fun attach(write: (ByteArray) -> Completable) {
        writer.set(write)
    }

    internal fun detach(write: (ByteArray) -> Completable) {
        writer.compareAndSet(write, null)
    }
}
