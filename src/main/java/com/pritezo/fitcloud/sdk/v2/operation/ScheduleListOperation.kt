/*
 * Asks the device for its schedule list with one 8/-64 request and gathers the 8/-63 replies into
 * a single ordered list. The reply listener is subscribed before the request is sent, and a send
 * failure is routed into the same collector, so every outcome ends through ScheduleCollector. The
 * collector learns the expected count from the first reply, stores schedules by their index as
 * replies arrive in any order, and emits once indices 0 up to that count minus one are all
 * present. With no reply for 15 seconds, the timeout ends the operation with an error.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import android.util.SparseArray
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.settings.FcNewSchedule
import com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

internal class ScheduleListOperation : FcProtocolOperation<List<FcNewSchedule>>() {

    override fun protectedRun(
        emitter: ObservableEmitter<List<FcNewSchedule>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val collector = ScheduleCollector(emitter, releaseSemaphore)

        // The timeout restarts on each matching reply, so a long list only needs each reply to
        // arrive within 15 seconds of the previous one.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(ScheduleReplyFilter.instance)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(collector)

        try {
            val request = FcProtocolPacket(
                cmdId = 8,
                keyId = (-64).toByte(),
            )
            fcProtocolQueue.sendProtocolPacket(request, releaseSemaphore)
        } catch (e: Exception) {
            // A failed send fails the collector too, so the listener does not wait for replies to
            // a request that never went out.
            collector.onError(e)
        }
    }

    private class ScheduleCollector(
        emitter: ObservableEmitter<List<FcNewSchedule>>,
        releaseSemaphore: FcReleaseSemaphore
    ) : FcQueueBaseEmitterWrapper<FcProtocolPacket, List<FcNewSchedule>>(emitter, releaseSemaphore) {

        private val schedules = SparseArray<FcNewSchedule>()
        /**
         * -1 marks that no reply has been seen yet; after the first reply it holds that reply's
         * total.
         */
        private var expectedTotal = -1

        override fun onNext(packet: FcProtocolPacket) {
            try {
                handlePacket(packet)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun handlePacket(packet: FcProtocolPacket) {
            val keyData = packet.keyData
            if (keyData == null || keyData.isEmpty()) {
                onError(FcFormatException(packet))
                return
            }

            val (total, indexed) = ScheduleEncoder.decodeSchedules(keyData)

            // Only the first reply may end early: a total of 0 or less means the device has no
            // schedules, so an empty list is emitted at once.
            if (expectedTotal < 0) {
                if (total <= 0) {
                    emitter.onNext(emptyList())
                    onComplete()
                    return
                }
                expectedTotal = total
            } else if (total != expectedTotal) {
                onError(FcFormatException(packet))
                return
            }

            for (entry in indexed) {
                // A repeated index overwrites the earlier schedule, so duplicates do not raise the
                // count.
                schedules.put(entry.index, entry.value)
            }

            // Size alone is not enough, since stray indices can fill it: with total 3 and indices
            // {0, 1, 5}, schedules[2] is null and the early return keeps waiting; with {0, 1} then
            // {2}, the second reply emits [s0, s1, s2].
            if (schedules.size() >= expectedTotal) {
                val result = ArrayList<FcNewSchedule>(expectedTotal)
                for (i in 0 until expectedTotal) {
                    result.add(schedules[i] ?: return)
                }
                emitter.onNext(result)
                onComplete()
            }
        }
    }
}
