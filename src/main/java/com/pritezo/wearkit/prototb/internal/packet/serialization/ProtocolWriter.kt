package com.pritezo.wearkit.prototb.internal.packet.serialization

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * The byte link under the packet protocol (a BLE characteristic or an SPP socket).
 */
interface ProtocolWriter {
    /** The bytes received, in pieces as the link delivers them. */
    fun observe(): Observable<ByteArray>

    fun writeAsync(bytes: ByteArray): Completable

    /** Writes [bytes], blocking until the link has taken them. */
    fun write(bytes: ByteArray)
}
