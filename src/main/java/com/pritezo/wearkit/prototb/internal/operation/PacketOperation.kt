/*
 * Adds a result check to RetryPacketOperation. Each response packet passing through the
 * transformer is parsed as a _CommonResponse, and a nonzero result becomes a WKOperationException
 * instead of a value.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.functions.Function

abstract class PacketOperation(
    priority: Priority = Priority.NORMAL,
    retryCount: Long = 1,
    timeoutMillis: Long = 5000,
) : RetryPacketOperation(priority, retryCount, timeoutMillis) {

    override var transformer: ObservableTransformer<ProtocolPacket, ProtocolPacket>? =
        ObservableTransformer { it.map(ResponseResultChecker) }

    private object ResponseResultChecker : Function<ProtocolPacket, ProtocolPacket> {

        override fun apply(t: ProtocolPacket): ProtocolPacket {
            return checkResult(t)
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun checkResult(packet: ProtocolPacket): ProtocolPacket {
            // The whole data payload is read as a _CommonResponse. Result 0 passes the packet on
            // unchanged, while any other value, such as 1, throws inside map and fails the stream.
            val common = _CommonResponse.parseFrom(packet.data)
            return if (common.result == 0) {
                packet
            } else {
                throw WKOperationException()
            }
        }
    }
}
