/*
 * Sends each split packet in list order through the protocol queue and emits an FcIndexProgress
 * after each send. Once all are sent, it releases the semaphore and completes. Any exception also
 * releases the semaphore and is reported with tryOnError.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.settings.FcIndexProgress
import com.pritezo.fitcloud.sdk.v2.protocol.group.SplitPacket
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * 逐个发送分片包并报告索引进度.
 * @param packets 要发送的分片包
 */
internal class IndexProgressOperation(
    private val packets: List<SplitPacket>
) : FcProtocolOperation<FcIndexProgress>() {

    override fun protectedRun(
        emitter: ObservableEmitter<FcIndexProgress>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        try {

            var curIndex = 0
            for (next in packets) {
                fcProtocolQueue.sendProtocolPacket(next.packet, releaseSemaphore)
                // curIndex adds up each packet's index, and the percent is curIndex over that
                // packet's count. For example, indexes 1, 1, 1 with count 3 give percents 33, 66
                // and 100 and reported indices 0, 1 and 2.
                curIndex += next.index
                emitter.onNext(FcIndexProgress(curIndex - 1, (curIndex.toFloat() / next.count * 100).toInt()))
            }

            // The semaphore is released on both the success and the failure path.
            releaseSemaphore.release()
            emitter.onComplete()
        } catch (e: Exception) {
            releaseSemaphore.release()
            emitter.tryOnError(e)
        }
    }
}
