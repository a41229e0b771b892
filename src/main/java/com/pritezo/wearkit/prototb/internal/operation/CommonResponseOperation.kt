/*
 * Runs a retrying request whose response is read as a common response and passed on only when its
 * result code is zero. The transformer maps each response through the check, and any other code
 * fails the stream with WKOperationException.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.functions.Function

internal class CommonResponseOperation(
    encoder: PacketEncoder,
    priority: Priority = Priority.NORMAL,
    retryCount: Long = 1L,
    timeoutMillis: Long = 5000L
) : RetryOperation(encoder, priority, retryCount, timeoutMillis) {

    override var transformer: ObservableTransformer<ProtocolPacket, ProtocolPacket>? =
        ObservableTransformer { upstream -> upstream.map(CommonResultCheckFunction) }

    object CommonResultCheckFunction : Function<ProtocolPacket, ProtocolPacket> {
        override fun apply(t: ProtocolPacket): ProtocolPacket {
            return checkResult(t)
        }

        fun checkResult(packet: ProtocolPacket): ProtocolPacket {
            val common = _CommonResponse.parseFrom(packet.data)
            // The throw happens inside map, so RxJava delivers it downstream as onError and no
            // packet is emitted.
            if (common.result == 0) {
                return packet
            } else {
                throw WKOperationException()
            }
        }
    }
}
