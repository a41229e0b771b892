/*
 * Writes a batch of packets in list order in one turn of the operation queue and frees the link
 * only after the last write; an empty list frees the link and completes without writing.
 */
package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/** Sends the packets one after the other without awaiting replies, then completes. */
class FcGroupNoResponseOperation(
    private val packets: List<FcProtocolPacket>,
) : FcProtocolOperation<Unit>() {

    override fun protectedRun(emitter: ObservableEmitter<Unit>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        for (packet in packets) {
            queue.sendProtocolPacket(packet, semaphore)
        }
        // A write that throws skips this; the base run() then fails the stream and releases the
        // semaphore.
        semaphore.release()
        emitter.onComplete()
    }
}
