/*
 * Wraps one ready-made packet as an action operation at a chosen priority, returning that same
 * instance from every buildPacket call.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket

internal class PacketRequestOperation(private val packet: ProtocolPacket, priority: Priority = Priority.NORMAL) :
    ActionOperation(priority) {
    override fun buildPacket(): ProtocolPacket {
        return packet
    }
}
