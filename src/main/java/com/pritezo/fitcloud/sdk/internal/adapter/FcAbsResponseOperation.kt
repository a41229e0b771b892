package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableTransformer
import java.util.concurrent.TimeUnit

/**
 * Sends [send] and, when [receive] names a reply, waits up to 15 s for the first packet of that
 * command and key and passes it through [receiveCompose]. Without a reply it completes once the
 * packet is written.
 */
abstract class FcAbsResponseOperation<T : Any>(priority: FcPriority = FcPriority.NORMAL) :
    FcProtocolOperation<T>(priority) {

    abstract val send: FcProtocolPacket

    abstract val receive: FcProtocolPacket?

    /** Turns the reply into the results; by default the reply only ends the operation. */
    open var receiveCompose: ObservableTransformer<FcProtocolPacket, T> = ObservableTransformer { upstream ->
        upstream.ignoreElements().toObservable()
    }

    override fun protectedRun(emitter: ObservableEmitter<T>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        val reply = receive
        if (reply == null) {
            queue.sendProtocolPacket(send, semaphore)
            semaphore.release()
            emitter.onComplete()
            return
        }
        val wrapper = FcQueueSimpleEmitterWrapper(emitter, semaphore)
        queue.receiveProtocolPacket()
            .filter { it.match(reply) }
            .firstOrError()
            .timeout(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .toObservable()
            .compose(receiveCompose)
            .subscribe(wrapper)
        try {
            queue.sendProtocolPacket(send, semaphore)
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }

    companion object {
        const val RESPONSE_TIMEOUT_SECONDS = 15L
    }
}
