/*
 * Base for protocol operations that report the priority given at construction and leave subclasses
 * to build the request packet.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket

abstract class RequestOperation<T>(
    private val priority: Priority = Priority.NORMAL,
) : ProtocolOperation<T>() {

    override fun definedPriority(): Priority {
        return priority
    }

    abstract fun buildPacket(): ProtocolPacket
}
