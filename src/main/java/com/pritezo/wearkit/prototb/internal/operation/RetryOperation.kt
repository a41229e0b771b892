/*
 * Sends an encoded packet and waits for a response within timeout milliseconds, retrying only on
 * timeout. Each attempt clears the packet's sequence, waits for the response and sends. A
 * TimeoutException allows up to retryCount further attempts, and any other error fails at once.
 * The result reaches the emitter through a queue wrapper tied to the release semaphore, passing
 * through transformer first when one is set.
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
import io.reactivex.rxjava3.core.SingleSource
import java.util.concurrent.TimeoutException

internal open class RetryOperation(
    packetEncoder: ChunkedPacketOperation.PacketEncoder,
    priority: Priority = Priority.NORMAL,
    private val retryCount: Long = 1L,
    private val timeout: Long = 5_000,
) : ChunkedPacketOperation<ProtocolPacket>(packetEncoder, priority) {

    /**
     * Null means the response is emitted unchanged; otherwise it is composed onto the stream
     * before subscription.
     */
    open var transformer: ObservableTransformer<ProtocolPacket, ProtocolPacket>? = null

    override fun runProtocol(emitter: ObservableEmitter<ProtocolPacket>, releaseSemaphore: ReleaseSemaphore, protocol: PacketProtocol) {
        QueueSimpleEmitterWrapper(emitter, releaseSemaphore).let {
            // Because of defer, every retry rebuilds the source and sends again. With the default
            // retryCount of 1 that is at most two attempts. The sending flag is set to true only
            // when a retry will follow.
            Single.defer { buildRetrySource(protocol, releaseSemaphore) }
                .retry(retryCount)
                { throwable ->
                    (throwable is TimeoutException).also { retry ->
                        sending = retry
                    }
                }
                .toObservable().run {
                    val transformer = transformer ?: return@run subscribe(it)
                    compose(transformer).subscribe(it)
                }
        }
    }

    private fun buildRetrySource(protocol: PacketProtocol, releaseSemaphore: ReleaseSemaphore): SingleSource<ProtocolPacket> {
        // Cleared on every attempt so a sequence from an earlier try is not carried into the next
        // one.
        packet.resetSequence()

        return awaitResponse(protocol, packet, timeout)
            .listenSingle { send(releaseSemaphore, protocol).blockingAwait() }
    }
}
