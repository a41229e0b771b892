/*
 * Base for requests that expect one response packet. Each attempt builds a packet, sends it while
 * awaiting the matching response within timeoutMillis, and retries only after a timeout, up to
 * retryCount times. The response then passes through the optional transformer and goes to a
 * QueueSimpleEmitterWrapper.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.emitter.QueueSimpleEmitterWrapper
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import java.util.concurrent.TimeoutException

abstract class RetryPacketOperation(
    priority: Priority = Priority.NORMAL,
    val retryCount: Long = 1L,
    val timeoutMillis: Long = 5000L,
) : RequestOperation<ProtocolPacket>(priority) {

    /**
     * Subclasses can set this to check or convert the response. When it is null, the response is
     * delivered as received.
     */
    open var transformer: ObservableTransformer<ProtocolPacket, ProtocolPacket>? = null

    override fun runProtocol(
        emitter: ObservableEmitter<ProtocolPacket>,
        releaseSemaphore: ReleaseSemaphore,
        protocol: PacketProtocol
    ) {
        val wrapper = QueueSimpleEmitterWrapper(emitter, releaseSemaphore)

        var isRetry = false
        val observable = Single.create<ProtocolPacket> {
            prepareRequest(isRetry, it)
        }.flatMap { packet ->
            listenSingle(protocol.awaitResponse(packet, timeoutMillis)) {
                protocol.send(packet, releaseSemaphore)
            }
        }.retry(retryCount) {
            (it is TimeoutException).also { bool -> isRetry = bool }
        }.toObservable()

        transformer.let {
            if (it == null) {
                observable.subscribe(wrapper)
            } else {
                observable.compose(it)
                    .subscribe(wrapper)
            }
        }
    }

    private fun prepareRequest(isRetry: Boolean, emitter: SingleEmitter<ProtocolPacket>) {
        // Called on every attempt, so each retry sends whatever buildPacket returns at that
        // moment.
        val packet = buildPacket()
        packet.ackReceived = isRetry
        packet.sequence = -1
        emitter.onSuccess(packet)
    }
}
