/*
 * Turns the connector's cmd 6 packet stream into a single-use Observable of Opus voice payloads. A
 * valid head packet (key 17) must come first: it passes the frame size to onHead and stores the
 * frame duration. Each later voice packet (key 18) adds that duration to a running total and to a
 * window counter. pause() and resume() gate emission under a shared lock and also pause a no-data
 * watchdog, which fails the stream with TimeoutException after 10 000 ms without voice data.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.base.utils.speech.NoDataWatchdog
import com.pritezo.wearkit.base.utils.speech.SpeechReader
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._BytesData
import com.pritezo.wearkit.prototb.internal.pb._OpusHead
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Receives watch-streamed Opus (cmd 6). Voice packets (key 18) are emitted once a head packet
 * (key 17) has set the frame duration; the app sends a start packet (key 19) after every 12000 ms
 * of received audio.
 *
 * @param onHead invoked when a valid head packet (key 17) arrives, with the decoder frame size.
 */
internal class OpusReader(
    private val connector: PbConnector,
    private val onHead: (frameSize: Int) -> Unit,
) : SpeechReader {

    companion object {
        private const val TAG = "Pb#OpusReader"
        /**
         * Compared against summed frame durations in milliseconds, not payload sizes: with frameMs
         * 20, 600 voice packets reach 12000 and trigger one start packet.
         */
        private const val WINDOW_BYTES = 12000
        private const val TIMEOUT_MS = 10_000L
    }

    /**
     * Set by the first read() and never cleared, so each instance serves one subscription.
     */
    private val started = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Lets pause() and resume() reach the running read's watchdog; it is null before read() and
     * after cancellation.
     */
    private val watchdog = AtomicReference<NoDataWatchdog?>(null)
    private val totalBytes = AtomicLong(0)

    /**
     * totalBytes holds the sum of frameMs over emitted voice packets, so this is milliseconds of
     * emitted audio, for example 50 packets at 20 ms give 1000.
     */
    override fun durationMs(): Long {
        return totalBytes.get()
    }

    override fun pause() {
        // Because the flag is set under the same lock as the emit step, no further packet is
        // emitted or counted once pause() returns.
        synchronized(lock) {
            paused.set(true)
        }
        watchdog.get()?.pause()
    }

    override fun resume() {
        synchronized(lock) {
            paused.set(false)
        }
        watchdog.get()?.resume()
    }

    override fun read(): Observable<ByteArray> {
        return Observable.create<ByteArray> { raw ->
            val emitter = raw.serialize()
            if (!started.compareAndSet(false, true)) {
                emitter.onError(IllegalStateException("OpusReader already started"))
                return@create
            }
            // Per-read state: frame duration from the latest valid head, and milliseconds
            // accumulated toward the next start packet.
            val frameMs = AtomicInteger(0)
            val windowBytes = AtomicInteger(0)
            val dog = NoDataWatchdog(
                timeoutMs = TIMEOUT_MS,
                onTimeout = {
                    if (!emitter.isDisposed) {
                        emitter.onError(TimeoutException("no data timeout"))
                    }
                }
            )
            // The current pause flag is copied onto the new watchdog, so a pause() made before
            // read() also holds it.
            watchdog.set(dog)
            if (paused.get()) {
                dog.pause()
            } else {
                dog.resume()
            }

            // Opus packets only (cmd 6)
            val disposable: Disposable = connector.packetSubject
                .filter { it.cmd == 6.toByte() }
                .subscribe(
                    { pkt ->
                        when (pkt.key) {
                            // audio parameter head
                            17.toByte() -> {
                                val head = try {
                                    _OpusHead.parseFrom(pkt.data)
                                } catch (e: Exception) {
                                    Timber.tag(TAG).w(e, "invalid opus head packet")
                                    return@subscribe
                                }
                                // Frame size in bytes from a bitrate in bits per second, for
                                // example frameMs 20 and bitrate 16000 give 20*16000/8000 = 40.
                                val size =
                                    if (head.frameMs > 0 && head.bitrate > 0) head.frameMs * head.bitrate / 8000 else 0
                                // A rejected head leaves frameMs unchanged, so voice packets stay
                                // dropped if no valid head has arrived yet.
                                if (size <= 0) {
                                    Timber.tag(TAG).w(
                                        "invalid opus head frameMs=%d bitrate=%d",
                                        head.frameMs,
                                        head.bitrate
                                    )
                                    return@subscribe
                                }
                                frameMs.set(head.frameMs)
                                onHead(size)
                                Timber.tag(TAG).i(
                                    "opus head sampling=%d frameMs=%d channel=%d bitrate=%d frameSize=%d",
                                    head.sampling, head.frameMs, head.channel, head.bitrate, size
                                )
                            }

                            // voice data
                            18.toByte() -> {
                                if (emitter.isDisposed) return@subscribe
                                val ms = frameMs.get()
                                // Voice packets that arrive before a valid head are discarded
                                // without feeding the watchdog.
                                if (ms <= 0) return@subscribe
                                val bytes = try {
                                    _BytesData.parseFrom(pkt.data).data.toByteArray()
                                } catch (e: Exception) {
                                    Timber.tag(TAG).w(e, "parse opus BytesData fail")
                                    return@subscribe
                                }
                                if (bytes.isEmpty()) return@subscribe
                                // The watchdog is fed before the pause check, so packets that
                                // arrive while paused still count as data.
                                dog.onData()
                                var shouldStart = false
                                synchronized(lock) {
                                    // Emission and both counter updates happen together under the
                                    // lock, so a concurrent pause() cannot split them.
                                    if (paused.get() || emitter.isDisposed) return@subscribe
                                    emitter.onNext(bytes)
                                    totalBytes.addAndGet(ms.toLong())
                                    val acc = windowBytes.addAndGet(ms)
                                    if (acc >= WINDOW_BYTES) {
                                        // Subtracting instead of zeroing keeps the overshoot: with
                                        // frameMs 70 the count reaches 12040 and 40 carries into
                                        // the next window.
                                        windowBytes.addAndGet(-WINDOW_BYTES)
                                        shouldStart = true
                                    }
                                }
                                // Sent outside the lock; send failures are swallowed and the
                                // subscription is not kept.
                                if (shouldStart) {
                                    // start packet (cmd 6, key 19)
                                    sendPacketOperation(
                                        connector,
                                        ProtocolPacket(
                                            cmd = 6,
                                            key = 19,
                                        )
                                    ).onErrorComplete().subscribe()
                                }
                            }
                        }
                    },
                    { err ->
                        if (!emitter.isDisposed) emitter.onError(err)
                    }
                )

            // Runs on dispose and on a terminal event. It clears the shared reference only if it
            // still points to this run's watchdog.
            emitter.setCancellable {
                dog.release()
                watchdog.compareAndSet(dog, null)
                disposable.dispose()
            }
        }
            .doOnError { err ->
                if (err is TimeoutException) {
                    // Timeouts are logged without a stack trace; other errors, including a
                    // repeated read(), are logged with the throwable.
                    Timber.tag(TAG).w("no data timeout")
                } else
                    Timber.tag(TAG).w(err, "opus stream error")
            }
    }
}
