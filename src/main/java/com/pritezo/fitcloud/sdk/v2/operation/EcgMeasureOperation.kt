/*
 * Runs one ECG measurement over the protocol queue and turns the device's raw byte stream into
 * measurement events. protectedRun subscribes for the start acknowledgement before sending the
 * start packet, so a fast reply cannot be missed. EcgAckMapper checks the acknowledgement, emits
 * Started, switches the queue to raw data and gives EcgMeasureEmitter a fresh FrameBuffer. The
 * emitter then reassembles frames and emits parsed events until Completed or Failed. When the
 * chain terminates or is disposed, stopMeasure turns raw data off and sends a query packet.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcEcgStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgMeasureEvent
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.EcgMeasureParser
import com.pritezo.fitcloud.sdk.v2.protocol.data.FrameBuffer
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * ECG measurement. Starts a measurement and emits the [FcEcgMeasureEvent]s
 * parsed from the raw data stream.
 */
class EcgMeasureOperation(
    private val samplingRate: Int = 0,
    private val durationSec: Int = 0,
) : FcProtocolOperation<FcEcgMeasureEvent>() {

    /**
     * Matches only the start acknowledgement, which has command 5 and key 97; other packets on the
     * queue are ignored.
     */
    private object EcgStartAckPredicate : Predicate<FcProtocolPacket> {
        override fun test(t: FcProtocolPacket): Boolean {
            return t.cmdId == 5.toByte() &&
                t.keyId == 97.toByte()
        }
    }

    /**
     * Subscriber for the raw stream. It also exposes the outer emitter, so EcgAckMapper can push
     * Started before any raw data arrives.
     */
    private class EcgMeasureEmitter(
        emitter: ObservableEmitter<FcEcgMeasureEvent>,
        releaseSemaphore: FcReleaseSemaphore,
        private val queue: FcProtocolQueue,
    ) : FcQueueBaseEmitterWrapper<ByteArray, FcEcgMeasureEvent>(emitter, releaseSemaphore) {

        /**
         * EcgAckMapper writes this and onNext reads it, possibly on different threads, so it is
         * volatile. While it is null, incoming raw bytes are dropped.
         */
        @Volatile
        var ecgParser: FrameBuffer? = null

        /**
         * Set once a terminal event is emitted, so bytes still arriving afterwards produce no
         * further events.
         */
        private var finished = false

        override fun onNext(data: ByteArray) {
            if (finished) return
            try {
                val parser = ecgParser ?: return
                // feed may return zero, one or several complete frames for one chunk.
                for (frame in parser.feed(data)) {
                    val events = EcgMeasureParser.parseFrame(frame)
                    for (event in events) {
                        EVENT_LOGGER.logEvent(event)
                        when (event) {
                            is FcEcgMeasureEvent.Completed,
                            is FcEcgMeasureEvent.Failed,
                            -> {
                                // Raw data is switched off and the terminal event emitted before
                                // completing, so Completed or Failed is always the last item. Any
                                // later events in the same chunk are skipped.
                                finished = true
                                queue.setReceiveRawData(false)
                                emitter.onNext(event)
                                onComplete()
                                return
                            }
                            else -> emitter.onNext(event)
                        }
                    }
                }
            } catch (e: Exception) {
                // Fatal JVM errors are rethrown; parse failures end the stream through onError.
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }
    }

    private class EcgAckMapper(
        private val measureEmitter: EcgMeasureEmitter,
        private val queue: FcProtocolQueue,
    ) : Function<FcProtocolPacket, ObservableSource<out ByteArray>> {

        override fun apply(t: FcProtocolPacket): ObservableSource<out ByteArray> {
            val data = t.keyData
            if (data == null || data.size < 5) {
                Timber.tag(TAG).w(
                    "ecg ack invalid hex=%s",
                    if (data == null) "null" else BytesUtil.bytes2HexStr(data),
                )
                throw FcFormatException(t)
            }
            // Key data layout: byte 0 is the status, bytes 1–2 the sampling rate and bytes 3–4 the
            // duration, each field read as 2 bytes by bytes2Int.
            val ackHead = data[0].toInt() and 0xFF
            val samplingRate = BytesUtil.bytes2Int(data, 1, 2, true)
            val durationSec = BytesUtil.bytes2Int(data, 3, 2, true)
            Timber.tag(TAG).i(
                "ecg ack status=0x%02X samplingRate=%d durationSec=%d",
                ackHead, samplingRate, durationSec,
            )
            // For example, status 0x00 with a sampling rate of 0 still fails, and so does any
            // nonzero status.
            if (ackHead != 0 || samplingRate <= 0) {
                throw FcEcgStartFailedException()
            }
            // Started carries the values from the device's ack, not those passed to the
            // constructor.
            val started = FcEcgMeasureEvent.Started(samplingRate, durationSec)
            EVENT_LOGGER.logEvent(started)
            measureEmitter.emitter.onNext(started)
            // Raw data is enabled and the parser installed only after Started is emitted, so every
            // parsed event follows Started.
            queue.setReceiveRawData(true)
            measureEmitter.ecgParser = FrameBuffer()
            // The 10-second timeout applies between raw chunks. A device that goes silent
            // mid-measurement ends the stream with a TimeoutException.
            return queue.receiveProtocolRaw()
                .timeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        }
    }

    override fun protectedRun(
        emitter: ObservableEmitter<FcEcgMeasureEvent>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue,
    ) {
        val measureEmitter = EcgMeasureEmitter(emitter, releaseSemaphore, fcProtocolQueue)
        // The acknowledgement must arrive within 15 seconds of subscribing, and firstOrError fails
        // if the stream ends without one.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(EcgStartAckPredicate)
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .flatMapObservable(EcgAckMapper(measureEmitter, fcProtocolQueue))
            .doOnTerminate { stopMeasure(fcProtocolQueue, releaseSemaphore) }
            .doOnDispose { stopMeasure(fcProtocolQueue, releaseSemaphore) }
            .subscribe(measureEmitter)
        // Build or send failures for the start packet are routed into the same emitter.
        try {
            Timber.tag(TAG).i("ecg start samplingRate=%d durationSec=%d", samplingRate, durationSec)
            val packet = ProtocolPacketCodec.buildEcgMeasureStart(samplingRate, durationSec)
            fcProtocolQueue.sendProtocolPacket(packet, releaseSemaphore)
        } catch (e: Exception) {
            measureEmitter.onError(e)
        }
    }

    /**
     * Runs from both doOnTerminate and doOnDispose; it clears the raw data flag, then sends a
     * simple query packet on the same semaphore.
     */
    private fun stopMeasure(queue: FcProtocolQueue, semaphore: FcReleaseSemaphore) {
        Timber.tag(TAG).i("ecg stop")
        queue.setReceiveRawData(false)
        queue.sendProtocolPacket(ProtocolPacketCodec.buildSimpleQuery(), semaphore)
    }

    companion object {
        private const val TAG = "Fc#EcgMeasure"
        private const val TIMEOUT_SEC = 10L
        private val EVENT_LOGGER = EcgEventLogger()
    }

    private class EcgEventLogger {
        fun logEvent(event: FcEcgMeasureEvent) {
            when (event) {
                is FcEcgMeasureEvent.Started -> Timber.tag(TAG).i(
                    "event Started samplingRate=%d expectedDurationSec=%d",
                    event.samplingRate, event.expectedDurationSec,
                )
                // Waveform events are not logged
                is FcEcgMeasureEvent.Waveform -> Unit
                is FcEcgMeasureEvent.LeadContact -> Timber.tag(TAG).i(
                    "event LeadContact sampleIndex=%d contacted=%s",
                    event.sampleIndex, event.contacted,
                )
                is FcEcgMeasureEvent.Metrics -> Timber.tag(TAG).i(
                    "event Metrics sampleIndex=%d hr=%s qtc=%s rmssd=%s",
                    event.sampleIndex, event.heartRate, event.qtc, event.rmssd,
                )
                is FcEcgMeasureEvent.Progress -> Timber.tag(TAG).i(
                    "event Progress percent=%d", event.percent,
                )
                is FcEcgMeasureEvent.Completed -> Timber.tag(TAG).i(
                    "event Completed summary=%s", event.summary,
                )
                is FcEcgMeasureEvent.Failed -> Timber.tag(TAG).w(
                    "event Failed reasonCode=%s",
                    event.reasonCode?.let { "0x%02X".format(it.toInt()) },
                )
                else -> Unit
            }
        }
    }
}
