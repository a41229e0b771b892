/*
 * Streams Opus audio from a BLE device as a reactive stream that can be subscribed only once.
 * read() discovers the GATT service, enables notifications, writes a one-byte start command, then
 * relays each notification as one or more frame payloads; once the stream ends for any reason, a
 * stop command is written. pause() and resume() gate emission without dropping the BLE
 * subscription and are forwarded to the no-data watchdog, whose callback fails the stream with
 * TimeoutException. Atomic fields hold the state shared between these calls and the notification
 * thread, and frameCount backs durationMs().
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.speech.NoDataWatchdog
import com.pritezo.wearkit.base.utils.speech.SpeechReader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class OpusReader(private val connector: FcConnectorImpl, private val timeoutMs: Long = DEFAULT_TIMEOUT_MS) : SpeechReader {

    /**
     * Set on the first subscription and never cleared, so any later subscription, even after the
     * first one ends, fails with IllegalStateException.
     */
    private val started = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    /**
     * Holds the current subscription's watchdog so pause() and resume() can reach it; null before
     * streaming starts and after cancellation.
     */
    private val watchdog = AtomicReference<NoDataWatchdog?>(null)
    /**
     * Counts emitted frames, not notifications, and is never reset; durationMs() multiplies it by
     * FRAME_DURATION_MS, so 150 frames give 3000 ms.
     */
    private val frameCount = AtomicLong(0)

    /**
     * Suspend reading without unsubscribing from the BLE stream. Frames received
     * while paused are discarded.
     */
    override fun pause() {
        paused.set(true)
        watchdog.get()?.pause()
    }

    /**
     * Resume emitting frames.
     */
    override fun resume() {
        paused.set(false)
        watchdog.get()?.resume()
    }

    /**
     * Returns cumulative received audio duration in milliseconds.
     */
    override fun durationMs(): Long = frameCount.get() * FRAME_DURATION_MS

    /**
     * defer runs the checks below at subscription time rather than when read() is called.
     */
    override fun read(): Observable<ByteArray> = Observable.defer {

        if (!started.compareAndSet(false, true)) {
            return@defer Observable.error(IllegalStateException("OpusReader already started"))
        }

        val connection: FcConnection? = connector.connector.getConnection()
        if (connection == null) {
            // started is already true at this point, so after this error the same reader cannot be
            // retried.
            return@defer Observable.error(connector.connector.bleDisconnectException())
        }
        val rxConn: RxBleConnection = connection.rxBleConnection

        // Per-subscription timestamp for the log throttle below.
        val lastRevLogAt = AtomicLong(0)

        rxConn.discoverServices()
            .flatMap { services -> services.getService(SERVICE_UUID) }
            .map { service: BluetoothGattService ->
                val writeChar = service.getCharacteristic(WRITE_UUID) ?: throw BleCharacteristicNotFoundException(WRITE_UUID)
                val notifyChar = service.getCharacteristic(NOTIFY_UUID) ?: throw BleCharacteristicNotFoundException(NOTIFY_UUID)
                // Only the characteristic object is configured here; sendCommand writes by UUID.
                writeChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                notifyChar
            }
            .flatMapObservable { notifyChar ->
                rxConn.setupNotification(
                    notifyChar,
                    NotificationSetupMode.COMPAT
                )
            }
            .switchMap { notificationObs: Observable<ByteArray> ->

                sendCommand(rxConn, CMD_START)
                    .andThen(
                        Observable.create<ByteArray> { rawEmitter ->
                            val emitter = rawEmitter.serialize()

                            // The serialized emitter keeps this watchdog callback and the
                            // notification callbacks from calling the emitter at the same time.
                            val dog = NoDataWatchdog(timeoutMs) { if (!emitter.isDisposed) emitter.onError(TimeoutException("no data timeout")) }
                            watchdog.set(dog)
                            // Applies a pause() that was issued before this point, so the watchdog
                            // starts in the matching state.
                            if (paused.get()) dog.pause() else dog.resume()

                            val disposable = notificationObs
                                .subscribeOn(Schedulers.io())
                                .subscribe(
                                    { frame ->
                                        // Feed watchdog on ALL received data (including incomplete packets).
                                        dog.onData()

                                        // Throttled log: at most once per second.
                                        if (frame.size >= 170) {
                                            // compareAndSet lets only one thread log per interval
                                            // when notifications race: with last=0 and now=1500 it
                                            // logs and stores 1500, and a frame at 2200 is skipped
                                            // because 700 < 1000.
                                            val now = System.currentTimeMillis()
                                            val last = lastRevLogAt.get()
                                            if (now - last >= LOG_INTERVAL_MS && lastRevLogAt.compareAndSet(last, now)) {
                                                Timber.tag(TAG).i("rev opus:%d", frame.size)
                                            }
                                        } else {
                                            Timber.tag(TAG).w("rev other:%s", BytesUtil.bytes2HexStr(frame))
                                        }

                                        // The watchdog was fed above, but frames arriving while
                                        // paused are dropped here and never counted, so
                                        // durationMs() leaves out paused time.
                                        if (paused.get() || emitter.isDisposed) return@subscribe
                                        val opusFrames = splitFrames(frame)
                                        for (opusFrame in opusFrames) {
                                            // Checked again for each frame so that a pause or
                                            // dispose takes effect partway through a packet.
                                            if (paused.get() || emitter.isDisposed) break
                                            frameCount.incrementAndGet()
                                            emitter.onNext(opusFrame)
                                        }
                                    },
                                    { error -> if (!emitter.isDisposed) emitter.onError(error) },
                                    { if (!emitter.isDisposed) emitter.onComplete() }
                                )

                            emitter.setCancellable {
                                dog.release()
                                // Clears the shared reference only if it still points at this
                                // watchdog.
                                watchdog.compareAndSet(dog, null)
                                disposable.dispose()
                            }
                        }
                    )
            }
            .doFinally {
                // Runs on completion, error or dispose; the stop write is fire-and-forget, and
                // sendCommand turns its failures into completion.
                sendCommand(rxConn, CMD_STOP).subscribe()
            }
            .doOnError { error ->
                if (error is TimeoutException) {
                    Timber.tag(TAG).w("no data timeout")
                } else {
                    Timber.tag(TAG).w(error, "notification stream error")
                }
            }
    }

    /**
     * Parses packets laid out as SYNC_1, SYNC_2, CMD_START, a two-byte length and a payload: 55 AA
     * 01 00 03 x y z yields one 3-byte payload. Parsing stops at the first bad header or truncated
     * packet, and any remaining bytes are dropped.
     */
    private fun splitFrames(data: ByteArray): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        if (data.size < 5) return result

        var offset = 0
        // A header that starts in the last five bytes is not parsed.
        while (offset < data.size - 5) {
            if (data[offset] == SYNC_1 && data[offset + 1] == SYNC_2 && data[offset + 2] == CMD_START) {
                // The big-endian length is masked to unsigned, giving a range of 0 to 65535.
                val packetLen = ((data[offset + 3].toInt() and 0xFF) shl 8) or (data[offset + 4].toInt() and 0xFF)
                val dataStart = offset + 5
                val dataEnd = dataStart + packetLen
                // A truncated packet ends parsing, but payloads collected earlier are still
                // returned.
                if (dataEnd > data.size) break
                result.add(data.copyOfRange(dataStart, dataEnd))
                offset = dataEnd
            } else {
                break
            }
        }
        return result
    }

    /**
     * Writes a single command byte. Errors are logged and then completed, so a failed start still
     * goes on to listen and the stop write never raises an error.
     */
    private fun sendCommand(con: RxBleConnection, command: Byte): Completable {
        val bytes = byteArrayOf(command)
        return con.writeCharacteristic(
            WRITE_UUID,
            bytes
        )
            .ignoreElement()
            .doOnSubscribe {
                Timber.tag(TAG).i("send:%s", BytesUtil.bytes2HexStr(bytes))
            }
            .doOnError { error ->
                Timber.tag(TAG).w(error, "send fail:%s", BytesUtil.bytes2HexStr(bytes))
            }
            .onErrorComplete()
    }

    companion object {
        private const val TAG: String = "Fc#OpusReader"

        const val DEFAULT_TIMEOUT_MS: Long = 5000L

        private const val LOG_INTERVAL_MS: Long = 1000L

        /**
         * Each frame is assumed to hold 20 ms of audio.
         */
        private const val FRAME_DURATION_MS: Long = 20L

        private val SERVICE_UUID: UUID = UUID.fromString("0000aa55-3c17-d293-8e48-14fe2e4da212")
        private val WRITE_UUID: UUID = UUID.fromString("0000ab02-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_UUID: UUID = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb")

        private const val SYNC_1: Byte = 0x55
        private const val SYNC_2: Byte = 0xAA.toByte()
        /**
         * Besides being the start command, this byte is the third header byte of every data packet
         * in splitFrames.
         */
        private const val CMD_START: Byte = 0x01
        private const val CMD_STOP: Byte = 0x02
    }
}
