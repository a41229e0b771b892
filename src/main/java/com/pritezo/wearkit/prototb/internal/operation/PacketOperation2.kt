/*
 * A PacketOperation whose request is the packet given to the constructor, returned unchanged each
 * time buildPacket is called.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket

class PacketOperation2(
    val packet: ProtocolPacket,
    priority: Priority = Priority.NORMAL,
    retryCount: Long = 1L,
    timeoutMillis: Long = 5000L,
) : PacketOperation(priority, retryCount, timeoutMillis) {

    override fun buildPacket(): ProtocolPacket {
        return packet
    }

}
