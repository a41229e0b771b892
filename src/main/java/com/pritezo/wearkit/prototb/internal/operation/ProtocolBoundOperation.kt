/*
 * Adapts a ProtocolOperation into a plain BaseOperation by binding it to one PacketProtocol. Name
 * and priority are read from the wrapped operation, and running goes to its runProtocol with the
 * bound protocol.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.BaseOperation
import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.ObservableEmitter

internal class ProtocolBoundOperation<T>(
    private val protocol: PacketProtocol,
    private val operation: ProtocolOperation<T>,
) : BaseOperation<T>() {
    override val name: String
        get() = operation.name

    /**
     * This path is required because ProtocolOperation's own protectedRun always throws.
     */
    override fun protectedRun(emitter: ObservableEmitter<T>, releaseSemaphore: ReleaseSemaphore) {
        operation.runProtocol(emitter, releaseSemaphore, protocol)
    }

    override fun definedPriority(): Priority {
        return operation.definedPriority()
    }
}
