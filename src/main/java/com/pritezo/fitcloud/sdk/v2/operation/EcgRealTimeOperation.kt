/*
 * Streams real-time ECG samples from the device. protectedRun waits for the key-65 acknowledgement
 * and sends switch 16 on. EcgRealTimeStartMapper checks the ack, emits a one-element array holding
 * the sampling rate in Hz, and opens the raw stream for at most 33 seconds. EcgRealTimeEmitter
 * turns raw frames into 2-byte samples, holding back a possible start frame until the next frame
 * shows whether it begins the end sequence. Termination or disposal sends switch 16 off.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcEcgStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * ECG real-time streaming. Emits the sampling rate first, then [IntArray]s
 * of ECG samples.
 */
class EcgRealTimeOperation : FcProtocolOperation<IntArray>() {

    private object EcgRealTimeAckPredicate : Predicate<FcProtocolPacket> {
        override fun test(t: FcProtocolPacket): Boolean {
            return t.cmdId == 5.toByte() &&
                t.keyId == 65.toByte()
        }
    }

    private inner class EcgRealTimeEmitter(
        emitter: ObservableEmitter<IntArray>,
        releaseSemaphore: FcReleaseSemaphore,
        private val queue: FcProtocolQueue,
    ) : FcQueueBaseEmitterWrapper<ByteArray, IntArray>(emitter, releaseSemaphore) {

        /**
         * An 8-byte frame that matched isStartFrame, held until the next frame arrives; null when
         * nothing is buffered.
         */
        private var pendingFrame: ByteArray? = null

        private fun isStartFrame(frame: ByteArray): Boolean {
            return frame.size == 8 &&
                frame[0] == (-85).toByte() &&
                frame[1] == 0.toByte() &&
                frame[2] == 0.toByte() &&
                frame[3] == 15.toByte()
        }

        private fun isEndFrame(frame: ByteArray): Boolean {
            return frame.size == 15 &&
                frame[0] == 5.toByte() &&
                frame[1] == 0.toByte() &&
                frame[2] == 65.toByte() &&
                frame[3] == 0.toByte() &&
                frame[4] == 10.toByte()
        }

        /**
         * A trailing odd byte is dropped, so an 8-byte frame yields 4 samples and a 5-byte frame
         * yields 2.
         */
        private fun emitSamples(samplesPacket: ByteArray) {
            val sampleCount = samplesPacket.size / 2
            val samples = IntArray(sampleCount)
            for (i in 0 until sampleCount) {
                samples[i] = BytesUtil.bytes2Int(samplesPacket, i * 2, 2, true)
            }
            emitter.onNext(samples)
        }

        override fun onNext(data: ByteArray) {
            try {
                handleFrame(data)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun handleFrame(frame: ByteArray) {
            val pending = pendingFrame
            // Only a buffered start frame followed by an end frame forms the end sequence. An
            // end-shaped frame with nothing buffered is emitted as samples.
            if (pending != null && isEndFrame(frame)) {
                // When byte 5 of the end frame is 1, the pair is discarded and streaming
                // continues.
                if (frame[5] == 1.toByte()) {
                    pendingFrame = null
                    return
                }
                // The ack index comes from the buffered header frame
                val index = (pending[6].toInt() and 0xFF shl 8) or (pending[7].toInt() and 0xFF)
                queue.setReceiveRawData(false)
                // The ack is fire-and-forget, and its errors are swallowed so they cannot fail the
                // sample stream.
                queue.sendAckPacketAsync(false, index)
                    .onErrorComplete()
                    .subscribe()
                onComplete()
                return
            }
            // Any other frame after a buffered one shows the buffered frame was sample data, so it
            // is emitted first to keep order.
            if (pending != null) {
                emitSamples(pending)
                pendingFrame = null
            }
            if (isStartFrame(frame)) {
                pendingFrame = frame
            } else {
                emitSamples(frame)
            }
        }
    }

    private class EcgRealTimeStartMapper(
        private val realTimeEmitter: EcgRealTimeEmitter,
        private val queue: FcProtocolQueue,
    ) : Function<FcProtocolPacket, ObservableSource<out ByteArray>> {

        override fun apply(t: FcProtocolPacket): ObservableSource<out ByteArray> {
            val data = t.keyData
            if (data == null || data.size < 2) {
                throw FcFormatException(t)
            }
            if (data[0] != 1.toByte()) {
                throw FcEcgStartFailedException()
            }
            val interval = data[1]
            // data[1] is a signed byte, so intervals of 128 and above are negative and fall back
            // to 100. For example, an interval of 4 gives 1000 / 4 = 250 Hz.
            val hz = if (interval.toInt() > 0) 1000 / interval else 100
            // The subscriber's first item is this single-element rate array; all later arrays are
            // samples.
            realTimeEmitter.emitter.onNext(intArrayOf(hz))
            queue.setReceiveRawData(true)
            // The timed take completes the stream after 33 seconds, which runs stopRealTime
            // through doOnTerminate.
            return queue.receiveProtocolRaw()
                .take(33, TimeUnit.SECONDS)
        }
    }

    override fun protectedRun(
        emitter: ObservableEmitter<IntArray>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue,
    ) {
        val realTimeEmitter = EcgRealTimeEmitter(emitter, releaseSemaphore, fcProtocolQueue)
        fcProtocolQueue.receiveProtocolPacket()
            .filter(EcgRealTimeAckPredicate)
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .flatMapObservable(EcgRealTimeStartMapper(realTimeEmitter, fcProtocolQueue))
            .doOnTerminate { stopRealTime(fcProtocolQueue, releaseSemaphore) }
            .doOnDispose { stopRealTime(fcProtocolQueue, releaseSemaphore) }
            .subscribe(realTimeEmitter)
        // Sent after subscribing, so the acknowledgement cannot arrive before the filter is
        // listening.
        try {
            val packet = ProtocolPacketCodec.buildSwitchPacket(
                16,
                0,
                true,
            )
            fcProtocolQueue.sendProtocolPacket(packet, releaseSemaphore)
        } catch (e: Exception) {
            realTimeEmitter.onError(e)
        }
    }

    /** Feeds a mocked ECG real-time ack packet into the queue. */
    fun sendMockStartAck(queue: FcProtocolQueue) {
        // The payload has status 1 and interval 0, so the mapper accepts it and reports 100 Hz.
        queue.mockReceive(
            FcProtocolPacket(
                5,
                65,
                byteArrayOf(1, 0),
            ),
            5000,
        )
    }

    companion object {
        /**
         * Clears the raw-data flag before sending the switch-16-off packet.
         */
        private fun stopRealTime(queue: FcProtocolQueue, semaphore: FcReleaseSemaphore) {
            queue.setReceiveRawData(false)
            val packet = ProtocolPacketCodec.buildSwitchPacket(
                16,
                0,
                false,
            )
            queue.sendProtocolPacket(packet, semaphore)
        }
    }
}
