/*
 * Base for requests that send one packet from buildPacket and emit no value. The emitter is
 * wrapped, together with the release semaphore, in a QueueSimpleEmitterWrapper, which subscribes
 * to the send.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.emitter.QueueSimpleEmitterWrapper
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableEmitter

internal abstract class ActionOperation(priority: Priority = Priority.NORMAL) : RequestOperation<Unit>(priority) {
    override fun runProtocol(
        emitter: ObservableEmitter<Unit>,
        releaseSemaphore: ReleaseSemaphore,
        protocol: PacketProtocol,
    ) {
        val emitterWrapper = QueueSimpleEmitterWrapper(emitter, releaseSemaphore)
        // Running sendPacket inside Completable.fromAction turns a thrown exception into an error
        // delivered to the wrapper instead of a throw out of runProtocol.
        Completable.fromAction({
            protocol.sendPacket(buildPacket(), releaseSemaphore)
        }).toObservable<Unit>().subscribe(emitterWrapper)
    }
}
