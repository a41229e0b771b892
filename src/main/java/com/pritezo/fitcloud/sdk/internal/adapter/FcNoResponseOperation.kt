/*
 * Sends one packet and waits for no reply: the packet is queued, the link is freed for the next
 * operation, and the caller's stream completes.
 */
package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/** Sends one packet and completes once it is written; no reply is awaited. */
class FcNoResponseOperation @JvmOverloads constructor(
    private val send: FcProtocolPacket,
    priority: FcPriority = FcPriority.NORMAL,
) : FcProtocolOperation<Unit>(priority) {

    override fun protectedRun(emitter: ObservableEmitter<Unit>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        queue.sendProtocolPacket(send, semaphore)
        // Released before onComplete so the next operation can start; if the write throws, the
        // base run() fails the stream and releases instead.
        semaphore.release()
        emitter.onComplete()
    }
}
