package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

/**
 * Asks the device for a list that may come in several answers. Every answer starts with the total
 * count of items; the items it carries are read by [decodeItems]. The list is emitted once the total
 * is reached; an answer that cannot be read fails it with [FcFormatException], and 15 s without an
 * answer with a timeout.
 */
internal abstract class ListReplyOperation<T : Any>(
    private val request: FcProtocolPacket,
    private val reply: FcProtocolPacket,
    priority: FcPriority = FcPriority.NORMAL,
) : FcProtocolOperation<List<T>>(priority) {

    /** The items of one answer, from [offset] of its key data. */
    abstract fun decodeItems(packet: FcProtocolPacket, data: ByteArray, offset: Int): List<T>

    override fun protectedRun(emitter: ObservableEmitter<List<T>>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        val collector = Collector(emitter, semaphore)
        queue.receiveProtocolPacket()
            .filter { it.match(reply) }
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(collector)
        try {
            queue.sendProtocolPacket(request, semaphore)
        } catch (e: Exception) {
            collector.onError(e)
        }
    }

    private inner class Collector(emitter: ObservableEmitter<List<T>>, semaphore: FcReleaseSemaphore) :
        FcQueueBaseEmitterWrapper<FcProtocolPacket, List<T>>(emitter, semaphore) {

        private val items = ArrayList<T>()

        override fun onNext(t: FcProtocolPacket) {
            try {
                val data = t.keyData
                if (data == null || data.isEmpty()) throw FcFormatException(t)
                val total = data[0].toInt() and 0xFF
                items.addAll(decodeItems(t, data, 1))
                if (items.size >= total) {
                    emitter.onNext(ArrayList(items))
                    onComplete()
                }
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }
    }
}
