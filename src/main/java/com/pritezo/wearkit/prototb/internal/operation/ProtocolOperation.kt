/*
 * Base for operations that can only run with a PacketProtocol. Subclasses implement runProtocol,
 * and ProtocolBoundOperation supplies the protocol.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.BaseOperation
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.ObservableEmitter

abstract class ProtocolOperation<T> : BaseOperation<T>() {
    abstract fun runProtocol(emitter: ObservableEmitter<T>, releaseSemaphore: ReleaseSemaphore, protocol: PacketProtocol)

    /**
     * Final and always throwing, so subclasses cannot be run through the protocol-less path.
     */
    final override fun protectedRun(emitter: ObservableEmitter<T>, releaseSemaphore: ReleaseSemaphore) {
        throw UnsupportedOperationException()
    }
}
