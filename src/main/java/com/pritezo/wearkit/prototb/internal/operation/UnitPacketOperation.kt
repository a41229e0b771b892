/*
 * Sends a chunked, encoded packet and completes with no value. It does not wait for any response
 * packet, and expirationTime defaults to 5 and is passed to the base class.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.emitter.QueueSimpleEmitterWrapper
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.ObservableEmitter

internal class UnitPacketOperation(packetEncoder: ChunkedPacketOperation.PacketEncoder, priority: Priority = Priority.NORMAL, expirationTime: Long = 5L) :
    ChunkedPacketOperation<Unit>(packetEncoder, priority, expirationTime) {

    override fun runProtocol(emitter: ObservableEmitter<Unit>, releaseSemaphore: ReleaseSemaphore, protocol: PacketProtocol) {
        QueueSimpleEmitterWrapper(emitter, releaseSemaphore).let {
            // The send Completable becomes an empty Observable, so the wrapper receives only
            // completion or an error.
            send(releaseSemaphore, protocol).toObservable<Unit>().subscribe(it)
        }
    }
}
