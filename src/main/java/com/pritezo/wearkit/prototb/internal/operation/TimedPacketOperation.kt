/*
 * Retryable request for one fixed packet. It forwards priority, retry count and a default timeout
 * of 5000 to RetryPacketOperation.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket

internal class TimedPacketOperation(
    private val packet: ProtocolPacket,
    priority: Priority = Priority.NORMAL,
    retryCount: Long = 1L,
    timeout: Long = 5_000,
) : RetryPacketOperation(priority, retryCount, timeout) {
    override fun buildPacket(): ProtocolPacket {
        return packet
    }
}
