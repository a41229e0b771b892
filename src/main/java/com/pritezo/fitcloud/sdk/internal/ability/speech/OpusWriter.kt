/*
 * Streams PCM audio to a BLE device as Opus packets, blocking the calling thread throughout.
 * start() finds the speech service and its two characteristics, creates and configures an encoder,
 * and subscribes to notifications whose first byte is queued as an ACK. It then sends the begin
 * command and waits for the device's ACK. writePcm() buffers sample-aligned PCM, cuts it into 20
 * ms frames, encodes each one and writes it with a 5-byte header, split into MTU-sized chunks and
 * paced by PlaybackPacer. stop() and cancel() end the stream, and every exit path goes through
 * release(), which frees the encoder and resets all per-stream state.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleDeviceServices
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.opus.tool.OpusUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal class OpusWriter(
    private val connector: FcConnectorImpl,
    private val sampleRate: Int,
    private val channels: Int
) {

    /**
     * encodeBuffer is reused for every encode, and encodeFrame copies out the used bytes so
     * returned payloads never alias it.
     */
    private val opus = OpusUtils.getInstance()
    private val encodeBuffer = ByteArray(MAX_PACKET_BYTES)
    /**
     * Read by checkAborted and by the pacer's cancel check. Nothing here clears it, so after
     * cancel() every later start() or writePcm() throws CancellationException.
     */
    internal val aborted = AtomicBoolean(false)
    /**
     * Set from the notification error callback on another thread; awaitAck reads it to stop
     * waiting early.
     */
    private val error = AtomicReference<Throwable?>()
    /**
     * Filled by the notification thread and drained by awaitAck; offer drops bytes once eight are
     * pending.
     */
    private val ackQueue = ArrayBlockingQueue<Byte>(QUEUE_CAPACITY)
    private val pacer = PlaybackPacer(
        slackNanos = PACE_INTERVAL_MS.milliseconds.inWholeNanoseconds,
        isCancelled = { aborted.get() },
    )

    /**
     * Computed at construction, so an unsupported rate or channel count makes the constructor
     * throw. Example: 16000 Hz mono gives 320 samples × 1 × 2 = 640 bytes per frame; 48000 Hz
     * stereo gives 960 × 2 × 2 = 3840.
     */
    private val frameBytes = FRAME_HELPER.run {
        checkConfig(sampleRate, channels)
        frameBytes(sampleRate, channels)
    }
    /**
     * Unconsumed PCM lies in pendingBuffer[readPos, writePos); the array only grows until
     * release() drops it.
     */
    private var pendingBuffer = ByteArray(0)
    private var readPos = 0
    private var writePos = 0

    /**
     * Zero means no live encoder; flushPending and release test for it.
     */
    private var encoderHandle = 0L
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var mtuBatchSize = 0
    private var notificationSubscription: Disposable? = null

    /**
     * started means the begin command may have gone out, so cleanup must send the end command;
     * running means the device acknowledged the begin.
     */
    private var started = false
    private var running = false
    private var finalWritten = false

    /**
     * Returns at once if already running. On any failure it sends the end command if needed,
     * releases everything and rethrows.
     */
    fun start() {
        if (running) return
        checkAborted()
        val connection = connector.connector.connection ?: throw connector.connector.bleDisconnectException()
        val rxConnection = connection.rxBleConnection
        // Discovery is bounded to 5 s, and ServiceLookupMapper narrows the result to the speech
        // service.
        val services = rxConnection.discoverServices()
            .flatMap(ServiceLookupMapper)
            .timeout(DISCOVER_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .blockingGet()
        val writeCharacteristic = services.getCharacteristic(WRITE_CHARACTERISTIC_UUID) ?: throw BleCharacteristicNotFoundException(WRITE_CHARACTERISTIC_UUID)
        val notifyCharacteristic = services.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID) ?: throw BleCharacteristicNotFoundException(NOTIFY_CHARACTERISTIC_UUID)
        // Writes then go out without waiting for a GATT write response.
        writeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        val encoderHandle = opus.createEncoder(sampleRate, channels, APPLICATION_MODE)
        Timber.tag(LOG_TAG).i("createEncoder handle=%d", encoderHandle)
        if (!FRAME_HELPER.isNonZero(encoderHandle)) {
            error("Opus createEncoder failed: sampleRate=$sampleRate channels=$channels")
        }
        this.encoderHandle = encoderHandle
        // From here any throw reaches the catch below, so the encoder and subscription are never
        // left behind.
        try {
            // Bitrate scales with channels: 32000 for mono, 64000 for stereo.
            opus.encoderSetCtl(encoderHandle, OPUS_SET_BITRATE_REQUEST, BITRATE_PER_CHANNEL * channels)
            opus.encoderSetCtl(encoderHandle, OPUS_SET_BANDWIDTH_REQUEST, OPUS_BANDWIDTH_WIDEBAND)
            opus.encoderSetCtl(encoderHandle, OPUS_SET_MAX_BANDWIDTH_REQUEST, OPUS_BANDWIDTH_WIDEBAND)
            opus.encoderSetCtl(encoderHandle, OPUS_SET_SIGNAL_REQUEST, OPUS_SIGNAL_VOICE)
            this.writeCharacteristic = writeCharacteristic
            mtuBatchSize = connection.mtuMaxBatchSize
            // Keeps the existing buffer allocation; only the positions are cleared.
            reset(clearBuffer = false)
            pacer.reset()
            ackQueue.clear()
            error.set(null)

            // The latch opens when the notification is set up or fails, whichever comes first.
            val notificationReady = CountDownLatch(1)
            val setupError = AtomicReference<Throwable?>()
            notificationSubscription = rxConnection.setupNotification(
                notifyCharacteristic,
                NotificationSetupMode.COMPAT
            )
                .doOnNext { notificationReady.countDown() }
                .doOnError {
                    setupError.compareAndSet(null, it)
                    notificationReady.countDown()
                }
                .switchMap(PassThroughMapper)
                .subscribe(
                    Consumer { data ->
                        when (data.firstOrNull()) {
                            // Only start and stop bytes are queued; empty or other notifications
                            // are ignored.
                            CMD_START, CMD_STOP -> ackQueue.offer(data.first())
                        }
                    },
                    Consumer { throwable ->
                        setupError.compareAndSet(null, throwable)
                        notificationReady.countDown()
                        // Recorded so an ACK wait in progress fails instead of timing out.
                        error.compareAndSet(null, throwable)
                        // Wakes up a pending ACK wait so it can see the error
                        ackQueue.offer(CMD_RESET)
                    }
                )

            // Waits up to 5 s. The interrupt flag is restored before the wait is turned into a
            // CancellationException.
            val notificationReadyInTime = try {
                notificationReady.await(SETUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException("Setup Opus notification interrupted").initCause(e)
            }
            if (!notificationReadyInTime) {
                throw TimeoutException("Setup Opus notification timeout")
            }
            // A setup error that arrived before the latch opened is rethrown here.
            setupError.get()?.let { throw it }
            checkAborted()
            // Drops anything queued during setup, so only ACKs that arrive after the begin command
            // can satisfy the wait.
            ackQueue.clear()
            // Set before sending, so the catch sends the end command even if the begin send itself
            // fails.
            started = true
            sendCommand(CMD_STREAM_BEGIN)
            // Required: a timeout, a notification error or an abort throws and triggers cleanup.
            awaitAck(CMD_START, SETUP_TIMEOUT_SECONDS.seconds.inWholeMilliseconds, required = true)
            checkAborted()
            running = true
            finalWritten = false
            Timber.tag(LOG_TAG).i(
                "start sampleRate=%d channels=%d mtu=%d",
                sampleRate,
                channels,
                mtuBatchSize
            )
        } catch (throwable: Throwable) {
            if (started) {
                sendFinish()
            }
            release()
            throw throwable
        }
    }

    /**
     * Graceful only when running and not aborted. It flushes the padded tail unless
     * writePcm(isFinal = true) already did, then waits up to 300 ms for an optional stop ACK.
     * release() runs in every case.
     */
    fun stop() {
        try {
            if (running && !aborted.get()) {
                if (!finalWritten) {
                    finalWritten = true
                    flushPending(true)
                    pacer.drain()
                }
                sendCommand(CMD_STREAM_END)
                awaitAck(CMD_STOP, STOP_ACK_TIMEOUT_MS, required = false)
            }
        } finally {
            release()
        }
        Timber.tag(LOG_TAG).i("stop")
    }

    /**
     * Buffers the chunk and sends every whole frame. A chunk that is not a whole number of samples
     * is dropped; for stereo, for example, 6 bytes fail the 4-byte check. A final call still
     * flushes the tail, so at most one final call is accepted.
     */
    fun writePcm(pcm: ByteArray, isFinal: Boolean) {
        check(running) { "OpusWriter not started" }
        check(!finalWritten) { "Final PCM already written" }
        checkAborted()
        val aligned = FRAME_HELPER.isAligned(pcm.size, channels)
        if (!aligned) {
            Timber.tag(LOG_TAG).w("Ignore unaligned PCM: byteCount=%d channels=%d", pcm.size, channels)
            if (!isFinal) return
        }
        if (aligned && pcm.isNotEmpty()) {
            appendPending(pcm)
        }
        // After this at most frameBytes − 1 bytes stay buffered.
        flushPending(false)
        if (isFinal) {
            finalWritten = true
            flushPending(true)
            pacer.drain()
        }
    }

    fun cancel() {
        aborted.set(true)
        if (started) {
            sendFinish()
        }
        release()
    }

    /**
     * Does nothing after release(). Example with 640-byte frames and 1500 bytes buffered: two
     * frames go out and 220 bytes remain. On a final call those 220 bytes are zero-filled to 640
     * by copyOf.
     */
    private fun flushPending(isFinal: Boolean) {
        if (encoderHandle == 0L) return
        while (availableBytes() >= frameBytes) {
            writeFrame(takePending(frameBytes))
        }
        if (isFinal) {
            val remaining = availableBytes()
            if (remaining > 0) {
                // The last partial frame is padded with silence
                writeFrame(takePending(remaining).copyOf(frameBytes))
            }
        }
    }

    /**
     * The pacer is consulted before the send and told about one 20 ms frame after it, so the
     * sending rate follows real-time playback within the pacer's slack.
     */
    private fun writeFrame(pcmFrame: ByteArray) {
        checkAborted()
        val frameDurationNanos = FRAME_PERIOD_NANOS
        pacer.pace(frameDurationNanos)
        sendPacket(encodeFrame(pcmFrame))
        pacer.schedule(frameDurationNanos)
    }

    private fun availableBytes(): Int {
        return writePos - readPos
    }

    /**
     * Grows the array to the exact size needed, compacts the unread bytes to the front, or appends
     * in place. Example: size 1000, readPos 700, writePos 900, appending 200 bytes: used = 200 and
     * 400 ≤ 1000, but only 100 bytes are free at the end. The buffer compacts to [0, 200), and the
     * new bytes land at 200, giving writePos 400.
     */
    private fun appendPending(bytes: ByteArray) {
        val used = writePos - readPos
        val requiredCapacity = used + bytes.size
        if (requiredCapacity > pendingBuffer.size) {
            val nextBuffer = ByteArray(requiredCapacity)
            if (used > 0) {
                pendingBuffer.copyInto(nextBuffer, 0, readPos, readPos + used)
            }
            pendingBuffer = nextBuffer
            readPos = 0
            writePos = used
        } else if (pendingBuffer.size - writePos < bytes.size) {
            pendingBuffer.copyInto(pendingBuffer, 0, readPos, readPos + used)
            readPos = 0
            writePos = used
        }
        bytes.copyInto(pendingBuffer, writePos)
        writePos += bytes.size
    }

    /**
     * Returns a copy and advances readPos. When the buffer empties, both positions go back to 0,
     * so later appends start at the front without compacting.
     */
    private fun takePending(byteCount: Int): ByteArray {
        check(byteCount in 0..(writePos - readPos))
        return pendingBuffer.copyOfRange(readPos, readPos + byteCount).also {
            readPos += byteCount
            if (readPos == writePos) {
                readPos = 0
                writePos = 0
            }
        }
    }

    private fun reset(clearBuffer: Boolean) {
        readPos = 0
        writePos = 0
        if (clearBuffer) {
            pendingBuffer = ByteArray(0)
        }
    }

    /**
     * A non-positive encode result throws IllegalStateException, which propagates out of writePcm
     * or stop.
     */
    private fun encodeFrame(pcmFrame: ByteArray): ByteArray {
        val samples = OpusUtils.byteArrayToShortArray(pcmFrame)
        val encodedBytes = opus.encode(
            encoderHandle,
            samples,
            0,
            encodeBuffer
        )
        check(encodedBytes > 0) { "Opus encode failed: $encodedBytes" }
        return encodeBuffer.copyOf(encodedBytes)
    }

    /**
     * Example: a 300-byte payload gives length bytes 0x01 and 0x2C and a 305-byte frame. The
     * encoder's 1275-byte output bound keeps the length within two bytes.
     */
    private fun sendPacket(payload: ByteArray) {
        if (payload.isEmpty()) return
        checkAborted()
        val connection = connector.connector.connection ?: throw connector.connector.bleDisconnectException()
        val characteristic = writeCharacteristic ?: error("OpusWriter not started")
        // Header: two sync bytes, flags, big-endian payload length
        val frame = ByteArray(HEADER_BYTES + payload.size)
        frame[0] = SYNC_BYTE_1
        frame[1] = SYNC_BYTE_2
        frame[2] = STREAM_FLAGS
        frame[3] = (payload.size shr 8).toByte()
        frame[4] = payload.size.toByte()
        payload.copyInto(frame, HEADER_BYTES)

        // The chunk size is the connection's MTU batch size, but never below 20. Frames that fit
        // go in one write; larger ones are split. Example: 305 bytes with a batch of 244 gives
        // chunks [0, 244) and [244, 305). Each write blocks for up to 1 s.
        val batchSize = mtuBatchSize.coerceAtLeast(GATT_MIN_MTU_SIZE)
        if (frame.size <= batchSize) {
            connection.rxBleConnection.writeCharacteristic(characteristic, frame)
                .timeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .blockingGet()
            return
        }

        var offset = 0
        while (offset < frame.size) {
            checkAborted()
            val nextOffset = (offset + batchSize).coerceAtMost(frame.size)
        connection.rxBleConnection.writeCharacteristic(characteristic, frame.copyOfRange(offset, nextOffset))
            .timeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .blockingGet()
        offset = nextOffset
        }
    }

    /**
     * Can be called repeatedly. A failing destroyEncoder is swallowed so the remaining state still
     * resets. The aborted flag is left untouched.
     */
    private fun release() {
        notificationSubscription?.dispose()
        notificationSubscription = null
        error.set(null)
        ackQueue.clear()
        if (encoderHandle != 0L) {
            runCatching { opus.destroyEncoder(encoderHandle) }
            encoderHandle = 0L
        }
        writeCharacteristic = null
        mtuBatchSize = 0
        reset(clearBuffer = true)
        pacer.reset()
        started = false
        running = false
        finalWritten = false
    }

    /**
     * Failures are only logged, so cleanup paths continue to release().
     */
    private fun sendFinish() {
        runCatching { sendCommand(CMD_STREAM_END) }
            .onFailure { Timber.tag(LOG_TAG).w(it, "send finish failed") }
    }

    /**
     * Sends a speech command packet and blocks up to 5 s for the send to complete.
     */
    private fun sendCommand(command: Byte) {
        sendNoResponse(connector, FcProtocolPacket(FC_CMD_SPEECH, command))
            .timeout(SETUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .blockingAwait()
    }

    /**
     * Polls in slices of at most 100 ms, so aborts and notification errors are noticed between
     * polls. Queued bytes that do not match, including the CMD_RESET wake-up, are discarded. When
     * optional, an error or timeout is logged and the method returns normally.
     */
    private fun awaitAck(expected: Byte, timeoutMs: Long, required: Boolean) {
        val deadline = System.nanoTime() + timeoutMs.milliseconds.inWholeNanoseconds
        while (true) {
            checkAborted()
            error.get()?.let {
                if (required) throw it
                Timber.tag(LOG_TAG).w(it, "Ignore optional Opus ACK error")
                return
            }
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) {
                if (required) {
                    throw TimeoutException("Wait Opus ACK 0x${hexByte(expected)} timeout")
                }
                Timber.tag(LOG_TAG).i("Optional Opus ACK 0x%s not received", hexByte(expected))
                return
            }
            val command = try {
                ackQueue.poll(minOf(remaining, POLL_SLICE_MS.milliseconds.inWholeNanoseconds), TimeUnit.NANOSECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException("Wait Opus ACK interrupted").initCause(e)
            }
            if (command == expected) return
        }
    }

    /**
     * An interrupted thread counts as aborted too, so interrupting the writer stops it at the next
     * check.
     */
    private fun checkAborted() {
        if (aborted.get() || Thread.currentThread().isInterrupted) {
            throw CancellationException("OpusWriter aborted")
        }
    }

    private fun hexByte(value: Byte): String {
        return "%02X".format(value.toInt() and 0xFF)
    }

    /**
     * Maps the discovered services to the single speech service used by start().
     */
    private object ServiceLookupMapper : Function<RxBleDeviceServices, SingleSource<BluetoothGattService>> {
        override fun apply(services: RxBleDeviceServices): SingleSource<BluetoothGattService> {
            return services.getService(SERVICE_UUID)
        }
    }

    /**
     * Identity mapping, so switchMap flattens the notification Observable into its byte arrays.
     */
    private object PassThroughMapper : Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
        override fun apply(notification: Observable<ByteArray>): ObservableSource<out ByteArray> {
            return notification
        }
    }

    /**
     * Stateless helpers, shared through FRAME_HELPER.
     */
    internal class OpusFrameHelper {
        /** Checks that the player takes [sampleRate] and [channels]; throws when it does not. */
        fun configure(sampleRate: Int, channels: Int) = checkConfig(sampleRate, channels)

        fun checkConfig(sampleRate: Int, channels: Int) {
            require(sampleRate in SUPPORTED_SAMPLE_RATES) { "Unsupported sampleRate=$sampleRate; expected one of $SUPPORTED_SAMPLE_RATES" }
            require(channels == 1 || channels == 2) { "Unsupported channels=$channels; expected 1 or 2" }
        }

        fun frameBytes(sampleRate: Int, channels: Int): Int {
            return samplesPerFrame(sampleRate) * channels * BYTES_PER_SAMPLE
        }

        /**
         * Example: 48000 Hz gives 960 samples per frame, and 8000 Hz gives 160.
         */
        fun samplesPerFrame(sampleRate: Int): Int {
            return sampleRate * FRAME_MS / 1000
        }

        /**
         * A byte count must be a whole number of 16-bit samples across all channels: even for
         * mono, a multiple of 4 for stereo.
         */
        fun isAligned(byteCount: Int, channels: Int): Boolean {
            return byteCount % (channels * BYTES_PER_SAMPLE) == 0
        }

        fun isNonZero(encoderHandle: Long): Boolean {
            return encoderHandle != 0L
        }
    }

    internal companion object {
        private const val LOG_TAG = "Fc#OpusWriter"

        private const val BYTES_PER_SAMPLE = 2
        private const val FRAME_MS = 20
        private val FRAME_PERIOD_NANOS = FRAME_MS.milliseconds.inWholeNanoseconds
        internal val FRAME_HELPER = OpusFrameHelper()

        /**
         * Size of the reusable encode output buffer.
         */
        private const val MAX_PACKET_BYTES = 1275
        private const val APPLICATION_MODE = 3
        private const val BITRATE_PER_CHANNEL = 32_000

        private val SUPPORTED_SAMPLE_RATES = setOf(8_000, 12_000, 16_000, 24_000, 48_000)
        private const val GATT_MIN_MTU_SIZE = 20

        private val SERVICE_UUID = UUID.fromString("0000aa55-3c17-d293-8e48-14fe2e4da212")
        private val WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ab02-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb")

        private const val FC_CMD_SPEECH: Byte = 0x08
        // Sent to the device; acknowledged with CMD_START and CMD_STOP respectively
        private const val CMD_STREAM_BEGIN: Byte = 0x40
        private const val CMD_STREAM_END: Byte = 0x41

        /**
         * Never sent to the device; it is only put on ackQueue to wake a waiting awaitAck.
         */
        private const val CMD_RESET: Byte = 0x00
        private const val CMD_START: Byte = 0x03
        private const val CMD_STOP: Byte = 0x04

        private const val SYNC_BYTE_1: Byte = 0x55
        private const val SYNC_BYTE_2: Byte = 0xAA.toByte()
        private const val STREAM_FLAGS: Byte = 0x01
        /**
         * Two sync bytes, one flags byte and a two-byte big-endian payload length.
         */
        private const val HEADER_BYTES = 5

        private const val OPUS_SET_BITRATE_REQUEST = 4002
        private const val OPUS_SET_BANDWIDTH_REQUEST = 4008
        private const val OPUS_SET_SIGNAL_REQUEST = 4024
        private const val OPUS_SET_MAX_BANDWIDTH_REQUEST = 4004
        private const val OPUS_SIGNAL_VOICE = 3001
        private const val OPUS_BANDWIDTH_WIDEBAND = 1103

        private val DISCOVER_TIMEOUT_SECONDS = 5.seconds.inWholeSeconds
        private val SETUP_TIMEOUT_SECONDS = 5.seconds.inWholeSeconds
        /**
         * Passed to the pacer as its slack.
         */
        private const val PACE_INTERVAL_MS = 80L
        private val STOP_ACK_TIMEOUT_MS = 300.milliseconds.inWholeMilliseconds
        private val WRITE_TIMEOUT_MS = 1.seconds.inWholeMilliseconds
        private val POLL_SLICE_MS = 100.milliseconds.inWholeMilliseconds

        private const val QUEUE_CAPACITY = 8
    }
}
