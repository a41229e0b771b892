/*
 * Streams one audio recording to a WebSocket speech service and turns the service's replies into
 * results on an Rx emitter. Chunked PCM from the input is buffered until the mapper reports Ready,
 * then uploaded with queue-size backpressure. A control stop is sent once both the input has
 * stopped and the session is ready, and a timer fails the session if no end arrives in time. Every
 * callback and the timer share one lock, which also serves as the wait/notify monitor. Callbacks
 * that arrive after terminate or close return without effect.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiAudioFormat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import timber.log.Timber

internal class RecordSession(
    private val config: RecordSessionConfig,
    private val input: RecordAudioInput,
    private val emitter: ObservableEmitter<AiAsrResult>,
    private val timerScheduler: Scheduler
) {

    /**
     * Guards all mutable state and is also the monitor that sendPcm waits on, so terminate and
     * close call notifyAll on it.
     */
    private val lock = Any()
    private val mapper = RecordEventMapper(config.transcribe, config.ttsRequired)
    private val chunker = PcmUplinkChunker()
    /**
     * Frames captured before Ready, flushed in order by onReady and capped by bufferPreReady.
     */
    private val pending = ArrayDeque<ByteArray>()

    private var webSocket: WebSocket? = null
    private var pendingBytes = 0L
    private var preReadyDroppedBytes = 0L
    private var sentBytes = 0L
    private var droppedFrames = 0
    private var inputStarted = false
    private var stopRequested = false
    private var stopSent = false
    /**
     * Set once by onReady; until then PCM is buffered and control stop is deferred.
     */
    private var ready = false
    /**
     * Once true, every callback returns early; terminate and close are the only setters.
     */
    private var terminated = false
    private var finishGuard: Disposable? = null

    val isTerminated: Boolean
        get() = synchronized(lock) {
            terminated
        }

    fun begin() {
        // With startInputOnReady set, input is started from onReady instead.
        if (!config.startInputOnReady) startInput()
    }

    fun onOpen(ws: WebSocket) {
        synchronized(lock) {
            // A socket that opens after cancellation or failure is closed at once and no start
            // frame is sent.
            if (terminated) {
                ws.close(1000, "client stop")
                return
            }
            webSocket = ws
            Timber.tag(TAG).i("${config.name} open, send session.start op=${config.operationId}")
            ws.send(config.startFrame.toString())
        }
    }

    fun onText(text: String) {
        synchronized(lock) {
            if (terminated) return
            when (val event = mapper.onText(text)) {
                RecordEvent.Ready -> onReady(text)
                is RecordEvent.Emit -> event.results.forEach { emitter.onNext(it) }
                // Both end events go through terminate, which decides whether the emitter is
                // completed or errored.
                RecordEvent.Completed -> terminate(null)
                is RecordEvent.Failed -> terminate(event.error)
                RecordEvent.Ignored -> Unit
            }
        }
    }

    fun onBinary(bytes: ByteString) {
        synchronized(lock) {
            if (terminated) return
            val event = mapper.onBinary(bytes.toByteArray())
            (event as? RecordEvent.Emit)?.results?.forEach { emitter.onNext(it) }
        }
    }

    fun onClosing(code: Int, reason: String) {
        synchronized(lock) {
            if (terminated) return
            Timber.tag(TAG).i("${config.name} ws closing %d %s", code, reason)
            // A close code that mapCloseCode maps to null terminates with no error, the same as a
            // clean completion.
            val rootCause: AiOperationException? = mapCloseCode(code)?.let {
                AiOperationException("ws closed:$code $reason", code = it)
            }
            terminate(rootCause)
        }
    }

    fun onFailure(t: Throwable, httpStatus: Int?) {
        synchronized(lock) {
            if (terminated) return
            Timber.tag(TAG).w(t, "${config.name} ws failure status=%s", httpStatus)
            val msg = if (httpStatus != null) {
                "ws handshake rejected: status=$httpStatus"
            } else {
                "ws failure: ${t.message}"
            }
            val handshakeCode: Int = mapHandshakeFailure(httpStatus)
            terminate(AiOperationException(msg, t, handshakeCode))
        }
    }

    /**
     * Host cancellation: state is reset under the lock and notifyAll wakes a blocked sendPcm, but
     * close itself never signals the emitter.
     */
    fun close() {
        var ws: WebSocket?
        var wasTerminated: Boolean
        var wasReady: Boolean
        synchronized(lock) {
            finishGuard?.dispose()
            finishGuard = null
            ws = webSocket
            webSocket = null
            wasTerminated = terminated
            wasReady = ready
            terminated = true
            pending.clear()
            pendingBytes = 0
            (lock as java.lang.Object).notifyAll()
        }
        // Input stop and socket calls run after the lock is released, each wrapped so one failure
        // does not skip the rest.
        runCatching { input.stop() }
        ws?.let {
            val operationId = config.operationId
            // A transcript cancel is sent only for a live, ready transcribe session that has an
            // operation id.
            if (!wasTerminated && wasReady && config.transcribe && operationId != null) {
                runCatching { it.send(buildTranscriptCancel(operationId).toString()) }
            }
            runCatching { it.close(1000, "client stop") }
        }
        if (!wasTerminated) Timber.tag(TAG).i("${config.name} cancelled by host, sent=$sentBytes")
    }

    private fun startInput() {
        synchronized(lock) {
            // Makes startInput one-shot; the flag is set under the lock but input.start runs
            // outside it.
            if (inputStarted || terminated) return
            inputStarted = true
        }
        input.start(
            config.originalFileRequired,
            config.originalFilePath,
            object : AiAudioSource.SourceHandler {
                // Format and raw callbacks are ignored; only onData audio is uploaded.
                override fun onFormat(format: AiAudioFormat) = Unit
                override fun onRawData(data: ByteArray) = Unit

                @Throws(InterruptedException::class)
                override fun onData(data: ByteArray) = onUplinkPcm(data)

                override fun onFile(file: File) {
                    synchronized(lock) {
                        if (config.originalFileRequired && !emitter.isDisposed) {
                            emitter.onNext(AiAsrResult.OriginalFile(file.absolutePath))
                        }
                    }
                }

                override fun onStop(throwable: Throwable?) = onInputStopped(throwable)
            }
        )
    }

    @Throws(InterruptedException::class)
    fun onUplinkPcm(data: ByteArray) {
        synchronized(lock) {
            if (terminated) return
            val frames = chunker.chunk(data)
            if (!ready) {
                frames.forEach(::bufferPreReady)
                return
            }
            frames.forEach(::sendPcm)
        }
    }

    fun onInputStopped(throwable: Throwable?) {
        synchronized(lock) {
            if (terminated) return
            stopRequested = true
            if (throwable != null) {
                terminate(AiOperationException("audio input failed", throwable, Int.MIN_VALUE))
                return
            }
            // When not yet ready, stopRequested lets onReady send the stop after flushing.
            if (ready) sendControlStop()
        }
    }

    /**
     * Called from onText with the lock held. Buffered audio is flushed before deferred input
     * starts, so the server receives frames in capture order.
     */
    private fun onReady(raw: String) {
        if (ready) return
        ready = true
        val obj = JSONObject(raw)
        Timber.tag(TAG).i(
            "${config.name} ready session=${obj.optString("session_id")} " +
                "accepted=${obj.optJSONObject("accepted")} limits=${obj.optJSONObject("limits")} " +
                "preReady=${pendingBytes}B dropped=${preReadyDroppedBytes}B"
        )
        // Re-checks terminated because sendPcm can wait, releasing the lock, and a failure may end
        // the session meanwhile.
        while (pending.isNotEmpty() && !terminated) sendPcm(pending.pollFirst())
        pendingBytes = 0
        if (config.startInputOnReady) startInput()
        if (stopRequested) sendControlStop()
    }

    // Keeps at most PRE_READY_MAX_BYTES buffered, dropping the oldest frames first.
    private fun bufferPreReady(frame: ByteArray) {
        pending.addLast(frame)
        pendingBytes += frame.size
        // The size > 1 check keeps the newest frame even when it alone exceeds the cap. Example:
        // 959,500 buffered plus a 1,000-byte frame gives 960,500, so the oldest frames are dropped
        // until the total is at most 960,000.
        while (pendingBytes > PRE_READY_MAX_BYTES && pending.size > 1) {
            val removed = pending.pollFirst()
            pendingBytes -= removed.size
            preReadyDroppedBytes += removed.size
        }
    }

    @Throws(InterruptedException::class)
    private fun sendPcm(frame: ByteArray) {
        val ws = webSocket ?: return
        // Backpressure applies when the socket's unsent queue exceeds 1 MiB.
        if (ws.queueSize() > MAX_UPLINK_QUEUE_BYTES) {
            if (config.dropOnBackpressure) {
                droppedFrames++
                if (droppedFrames % 50 == 1) {
                    Timber.tag(TAG).w("${config.name} uplink backpressure drop, dropped=$droppedFrames")
                }
                return
            }
            // Waits in 20 ms slices, releasing the lock so other callbacks and notifyAll can run;
            // the socket is re-read each time because terminate or close may clear it.
            while (!terminated && (webSocket?.queueSize() ?: 0) > MAX_UPLINK_QUEUE_BYTES) {
                (lock as java.lang.Object).wait(BACKPRESSURE_WAIT_MS)
            }
            webSocket ?: return
        }
        // sentBytes counts only frames the socket accepted.
        if (webSocket?.send(frame.toByteString(0, frame.size)) == true) {
            sentBytes += frame.size
        }
    }

    private fun sendControlStop() {
        // One-shot: stopSent is set even when no socket remains.
        if (stopSent) return
        stopSent = true
        val ws = webSocket ?: return
        Timber.tag(TAG).i("${config.name} control.stop sent=$sentBytes dropped=$droppedFrames")
        ws.send(buildControlStop().toString())
        // Unless a terminal event arrives within finishTimeoutMs, the session fails with code
        // -2418; the timer takes the lock on timerScheduler.
        finishGuard = Observable.timer(config.finishTimeoutMs, TimeUnit.MILLISECONDS, timerScheduler)
            .subscribe {
                synchronized(lock) {
                    if (!terminated) {
                        Timber.tag(TAG).w("${config.name} finish timeout ${config.finishTimeoutMs}ms")
                        terminate(AiOperationException("${config.name} finish timeout", code = -2418))
                    }
                }
            }
    }

    /**
     * Requires the lock held; idempotent.
     */
    private fun terminate(error: AiOperationException?) {
        if (terminated) return
        terminated = true
        finishGuard?.dispose()
        finishGuard = null
        val ws = webSocket
        webSocket = null
        pending.clear()
        pendingBytes = 0
        (lock as java.lang.Object).notifyAll()
        runCatching { ws?.close(1000, "client stop") }
        if (error == null) {
            Timber.tag(TAG).i("${config.name} completed sent=$sentBytes")
        } else {
            Timber.tag(TAG).w("${config.name} failed code=${error.errCode} ${error.message}")
            // A pending TTS end result from the mapper is emitted only on the error path.
            mapper.pendingTtsEnd()?.let { emitter.onNext(it) }
        }
        // Without autoStop the emitter is completed only by a clean end after the input stopped,
        // and never errored here.
        if (config.autoStop || stopRequested && error == null) {
            if (error == null) emitter.onComplete() else emitter.tryOnError(error)
        }
    }

    companion object {
        private const val TAG = "Pritezo#Record"
        const val PRE_READY_MAX_BYTES = 960_000L
        const val MAX_UPLINK_QUEUE_BYTES = 1_048_576L
        private const val BACKPRESSURE_WAIT_MS = 20L
    }
}
