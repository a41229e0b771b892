/*
 * Runs one interpretation session. connect() opens the socket; Listener routes text events to
 * handleEvent and binary frames to the TTS callbacks. sendAudio either sends audio at once or
 * queues it in pending. The socket, isOpen, both queues and the counters are changed only under
 * lock. The open, message, closed and failure callbacks drop events from any socket that is no
 * longer current. A lost connection goes through lostConnection to a delayed reconnectAfterDelay
 * on the task's scope. stopSession, failSession and execute each end the session and block later
 * reconnects.
 */
package com.daltenix.eyeEar.helpers.task

import com.daltenix.eyeEar.data.SimultaneousInterpretationV5Request
import com.daltenix.eyeEar.helpers.mluo.MluoConfigHolder
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkDetail
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkState
import com.daltenix.eyeEar.helpers.mluo.MluoRuntimeConfig
import com.daltenix.eyeEar.helpers.mluo.MluoTtsFrame
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.tts.ServerSettings
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * V5 simultaneous interpretation over one WebSocket (the Mluo realtime service).
 *
 * The socket opens with the config's bearer token (and device SN), then sends session.start with
 * the languages and TTS options. Audio goes up as binary frames with the same 24-byte header that
 * the service's TTS frames carry ('W','F', version 2, flags bit 0 = last, sequence at 4..7, payload
 * length at 20..23). Text events come back as JSON: asr.draft / asr.final (recognized text),
 * translation (final or not), ack (the highest audio sequence received), error and session.end;
 * binary TTS frames are parsed by MluoTtsFrame. A dropped socket is reconnected up to
 * MAX_RECONNECTS times, unacknowledged and pending audio being sent again; after that the session
 * fails through onFallbackRequired with the audio not yet delivered.
 */
class MluoSimultaneousTask(
    taskId: String,
    private val body: SimultaneousInterpretationV5Request,
    private val onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
    private val onTtsChunk: (ByteArray, String, Int, Boolean) -> Unit,
    private val onNative: (String, String, String, Int) -> Unit,
    private val onTranslated: (String, Map<String, String>, String, Int, String) -> Unit,
    private val onAsrDraft: (String, String, Int) -> Unit,
    private val onAsrFinal: (String, String, Int) -> Unit,
    private val onNetworkState: (MluoNetworkState, MluoNetworkDetail) -> Unit,
    private val onSessionStarted: () -> Unit,
    private val onSessionStopped: () -> Unit,
    private val onError: (String) -> Unit,
    private val onFinish: () -> Unit,
    private val onFallbackRequired: (String, List<MluoPendingAudioFrame>) -> Unit,
) : BaseTask(taskId) {

    /** Set when the registry cancels the task: nothing reconnects after that. */
    @Volatile
    private var isSuspended = false

    /**
     * Set by stopSession, finish and failSession. Once set, sendAudio drops audio and no reconnect
     * is attempted.
     */
    @Volatile
    private var isStopped = false

    /** Set while a reconnect is scheduled, so that two failures schedule one. */
    private val maxPendingBytes = AtomicBoolean(false)

    /**
     * OkHttp listener callbacks run on OkHttp threads, while sendAudio and the settings methods
     * may run on others.
     */
    private val lock = Any()
    private var webSocket: WebSocket? = null
    /**
     * True only from onOpen until the next loss, stop, failure or cancel. While false, sendAudio
     * queues into pending.
     */
    private var isOpen = false
    private var sessionId: String? = null
    /**
     * Keeps growing across reconnects, so resent frames keep their numbers and new frames follow
     * them.
     */
    private var nextSeq = 0L
    /**
     * Last seq the service acknowledged; null until the first ack.
     */
    private var lastAckSeq: Long? = null
    private var reconnectCount = 0
    /**
     * Counts frames pending lost to the byte limit; reported in every network state.
     */
    private var droppedFrames = 0
    /**
     * These three start from the request and go into every session.start, so a change made while
     * disconnected takes effect on reconnect.
     */
    private var outputTts = body.enableTts
    private var ttsSpeechRate: Double = body.ttsSpeechRate.toDouble()
    private var ttsVoiceId: String? = SimultaneousInterpretationV5Request.normalizeTtsVoiceId(body.ttsVoiceId)
    private val pending = ArrayDeque<MluoTimedPendingAudioFrame>()
    /**
     * Sent frames not yet covered by an ack, in ascending seq. They are resent on reconnect and
     * passed on when the session fails.
     */
    private val unacked = ArrayDeque<MluoQueuedAudioFrame>()
    /**
     * Makes finish run its callbacks once, whichever of session.end or stopSession comes first.
     */
    private val finished = AtomicBoolean(false)

    /**
     * One client per task, reused by every reconnect. The 15-second ping makes a silently dead
     * connection end in onFailure.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(MluoDnsResolver)
            .eventListener(ConnectionLogListener())
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * If the config is invalid, the session fails at once, and audio queued before this goes to
     * onFallbackRequired.
     */
    fun connect() {
        val config = MluoConfigHolder.get().config
        if (!isConfigValid(config)) {
            failSession("mluo config unavailable")
            return
        }
        // The non-null assertion holds because isConfigValid checked for null.
        connectWithConfig(config!!)
    }

    private fun isConfigValid(config: MluoRuntimeConfig?): Boolean =
        config != null && config.bearerToken.isNotBlank() && config.resolvedWsUrl.isNotBlank()

    /**
     * Used for both the first connection and every reconnect; reconnectCount picks the state that
     * is reported.
     */
    private fun connectWithConfig(config: MluoRuntimeConfig) {
        val request = Request.Builder()
            .url(ServerSettings.url(config.resolvedWsUrl))
            .header("Authorization", "Bearer ${config.bearerToken}")
            .apply { if (config.deviceSN.isNotBlank()) header("x-device-sn", config.deviceSN) }
            .build()
        notifyState(if (reconnectCount == 0) MluoNetworkState.CONNECTING else MluoNetworkState.RECONNECTING, "connect")
        // Stored under lock so that the listener's identity checks recognise this socket.
        synchronized(lock) { webSocket = client.newWebSocket(request, Listener()) }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Drops callbacks from a replaced or cleared socket, for example after stopSession or
            // a reconnect.
            if (this@MluoSimultaneousTask.webSocket !== webSocket) return
            webSocket.send(startMessage().toString())
            synchronized(lock) {
                isOpen = true
                // Audio the service has not acknowledged goes again first, then what waited.
                unacked.forEach { webSocket.send(frame(it.seq, it.bytes, it.finish)) }
                // Unacked frames keep their old numbers, while pending frames get new ones through
                // sendFrameLocked. For example, with unacked 4 and 5, two pending frames and
                // nextSeq 6, the frames go out as 4, 5, 6, 7.
                while (pending.isNotEmpty()) {
                    val waiting = pending.removeFirst().frame
                    sendFrameLocked(waiting.bytes, waiting.finish)
                }
            }
            notifyState(if (reconnectCount == 0) MluoNetworkState.CONNECTED else MluoNetworkState.RECOVERED, "open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this@MluoSimultaneousTask.webSocket !== webSocket) return
            handleEvent(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (this@MluoSimultaneousTask.webSocket !== webSocket) return
            // Unparseable frames are ignored, and parsed frames are dropped while TTS output is
            // off.
            val frame = MluoTtsFrame.parse(bytes.toByteArray()) ?: return
            if (!outputTts) return
            // qid is the taskId and index is the frame's sequence. onResultAudioBytes gets isLast
            // as the text "true" or "false" and the message id narrowed to Int.
            val chunk = MluoTtsCallbackChunk(
                "$taskId-${frame.messageId}", frame.messageId, taskId, frame.sequence.toInt(), frame.payload, frame.isLast
            )
            onTtsChunk(chunk.payload, chunk.qid, chunk.index, chunk.isLast)
            onResultAudioBytes(chunk.payload, chunk.isLast.toString(), chunk.qid, chunk.messageId.toInt())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close. onClosed then treats it as a lost connection, so the
            // task reconnects unless it has stopped or finished.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (this@MluoSimultaneousTask.webSocket !== webSocket) return
            lostConnection("closed $code $reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (this@MluoSimultaneousTask.webSocket !== webSocket) return
            lostConnection(t.message ?: t.javaClass.simpleName)
        }
    }

    private fun startMessage(): JSONObject = JSONObject()
        .put("type", "session.start")
        .put("taskId", taskId)
        .put("sourceLanguage", body.sourceLanguage)
        .put("targetLanguage", body.targetLanguage)
        .put("enableTts", outputTts)
        .put("ttsSpeechRate", ttsSpeechRate)
        .put("ttsVoiceId", ttsVoiceId)

    private fun handleEvent(text: String) {
        // Text that is not JSON, or has an unknown type, is ignored; a missing seq reads as 0.
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return
        val seq = event.optInt("seq")
        when (event.optString("type")) {
            "session.started" -> {
                sessionId = event.optString("sessionId").ifEmpty { null }
                // Only the first connection reports a start. After a reconnect, session.started
                // only refreshes sessionId, and an empty id becomes null.
                if (reconnectCount == 0) onSessionStarted()
            }

            "asr.draft" -> onAsrDraft(taskId, event.optString("text"), seq)
            "asr.final" -> onAsrFinal(taskId, event.optString("text"), seq)
            "translation" -> {
                val status = if (event.optBoolean("final")) "TranslatedSpeech" else "TranslatingSpeech"
                val translations = mapOf(body.targetLanguage to event.optString("text"))
                // onNative gets the raw event JSON; onTranslated gets the text keyed by the
                // request's target language.
                onNative(status, text, taskId, seq)
                onTranslated(status, translations, taskId, seq, event.optString("sourceText"))
            }

            "ack" -> synchronized(lock) {
                val ack = event.optLong("seq")
                lastAckSeq = ack
                // With unacked 5, 6, 7, an ack of 6 leaves only 7.
                while (unacked.isNotEmpty() && unacked.first().seq <= ack) unacked.removeFirst()
            }

            "error" -> failSession(event.optString("message").ifEmpty { "mluo error ${event.optInt("code")}" })
            "session.end" -> finish()
        }
    }

    /** Audio of the task; finish marks the last frame. Frames wait while the socket is down. */
    fun sendAudio(bytes: ByteArray, finish: Boolean) {
        // Audio after a stop, a failure or a cancel is discarded.
        if (isStopped || isSuspended) return
        synchronized(lock) {
            if (isOpen) {
                sendFrameLocked(bytes, finish)
                return
            }
            pending.addLast(MluoTimedPendingAudioFrame(MluoPendingAudioFrame(bytes, finish), System.currentTimeMillis()))
            // The oldest audio gives way once the waiting audio passes the limit.
            while (pending.sumOf { it.frame.bytes.size } > MAX_PENDING_BYTES) {
                // The limit is 16,000 × 2 × 30 = 960,000 bytes. If 958,000 bytes wait and a
                // 3,200-byte frame arrives, the oldest frames go until the total is at most the
                // limit. A single frame larger than the limit removes itself as well.
                pending.removeFirst()
                droppedFrames++
            }
        }
        // Reports backpressure only when the first frame starts waiting, not for each queued
        // frame.
        if (pending.size == 1) notifyState(MluoNetworkState.BACKPRESSURE, "waiting for connection")
    }

    /**
     * The caller must hold lock. The frame enters unacked before it is sent, so it goes again
     * after a reconnect even if this send never arrives.
     */
    private fun sendFrameLocked(bytes: ByteArray, finish: Boolean) {
        val seq = nextSeq++
        unacked.addLast(MluoQueuedAudioFrame(seq, bytes, finish))
        webSocket?.send(frame(seq, bytes, finish))
    }

    /**
     * ByteBuffer writes big-endian. Bytes 8..19 are zeros and the sequence is cut to Int, so a
     * 640-byte payload gives a 664-byte frame.
     */
    private fun frame(seq: Long, bytes: ByteArray, finish: Boolean): ByteString =
        ByteBuffer.allocate(HEADER_SIZE + bytes.size)
            .put('W'.code.toByte()).put('F'.code.toByte()).put(2.toByte()).put((if (finish) 1 else 0).toByte())
            .putInt(seq.toInt()).putLong(0L).putInt(0).putInt(bytes.size)
            .put(bytes)
            .array().toByteString()

    /**
     * Returns false without sending when no socket is open. Callers store the new value first, so
     * it still reaches the service in the next session.start.
     */
    private fun updateSession(key: String, value: Any): Boolean {
        val socket = synchronized(lock) { webSocket.takeIf { isOpen } } ?: return false
        return socket.send(JSONObject().put("type", "session.update").put(key, value).toString())
    }

    fun setOutputTts(enabled: Boolean) {
        // Also gates incoming TTS frames at once, whether or not the update is sent.
        outputTts = enabled
        updateSession("enableTts", enabled)
    }

    fun setTtsRate(rate: Float): Boolean {
        // NaN and rates outside the request's bounds are rejected with nothing changed.
        if (rate.isNaN() || rate !in SimultaneousInterpretationV5Request.MIN_TTS_SPEECH_RATE..SimultaneousInterpretationV5Request.MAX_TTS_SPEECH_RATE) return false
        ttsSpeechRate = rate.toDouble()
        return updateSession("ttsSpeechRate", rate.toDouble())
    }

    fun updateTtsVoice(voiceId: String): Boolean {
        // A voice id that normalises to null is rejected, and the current voice is kept.
        val normalized = SimultaneousInterpretationV5Request.normalizeTtsVoiceId(voiceId) ?: return false
        ttsVoiceId = normalized
        return updateSession("ttsVoiceId", normalized)
    }

    /**
     * Repeat calls do nothing. Clearing webSocket makes the listener ignore the resulting close,
     * so no reconnect follows.
     */
    fun stopSession() {
        if (isStopped) return
        isStopped = true
        synchronized(lock) {
            webSocket?.send(JSONObject().put("type", "session.stop").toString())
            webSocket?.close(1000, "stop")
            webSocket = null
            isOpen = false
        }
        finish()
    }

    /**
     * Also sets isStopped, so a session.end from the service also blocks further audio and
     * reconnects.
     */
    private fun finish() {
        if (!finished.compareAndSet(false, true)) return
        isStopped = true
        onSessionStopped()
        onFinish()
    }

    /**
     * The socket is marked closed first, so audio sent during the reconnect delay waits in
     * pending.
     */
    private fun lostConnection(reason: String) {
        synchronized(lock) {
            isOpen = false
            webSocket = null
        }
        if (isStopped || isSuspended || finished.get()) return
        // reconnectCount is never reset, so a session gets three reconnects in total, and the next
        // loss fails it.
        if (reconnectCount >= MAX_RECONNECTS) {
            failSession("mluo connection lost: $reason")
            return
        }
        // Only one reconnect can be scheduled; a second loss before it runs is ignored.
        if (!maxPendingBytes.compareAndSet(false, true)) return
        reconnectCount++
        notifyState(MluoNetworkState.RECONNECTING, reason)
        // The wait grows with each attempt: 1 s, 2 s, then 3 s. Running on scope lets cancel()
        // stop a reconnect that is still waiting.
        scope.launch { reconnectAfterDelay(RECONNECT_DELAY_MS * reconnectCount) }
    }

    /**
     * Does nothing once the session is finished or stopped, so a stopped session never reports a
     * fallback. Otherwise unacked frames, then pending frames, go to onFallbackRequired, which is
     * the only callback on this path.
     */
    private fun failSession(detail: String) {
        if (finished.get() || isStopped) return
        isStopped = true
        val notDelivered = synchronized(lock) {
            webSocket?.cancel()
            webSocket = null
            isOpen = false
            unacked.map { MluoPendingAudioFrame(it.bytes, it.finish) } + pending.map { it.frame }
        }
        LogUtils.log("Mluo V5 session failed: taskId=$taskId $detail")
        onFallbackRequired(detail, notDelivered)
    }

    /**
     * The detail is built under lock, but onNetworkState is called outside it, so the callback may
     * call back into the task. The sent-sequence value is nextSeq - 1, which is -1 before any
     * frame is sent.
     */
    private fun notifyState(state: MluoNetworkState, reason: String) {
        val detail = synchronized(lock) {
            MluoNetworkDetail(
                taskId, sessionId, reason,
                pending.sumOf { it.frame.bytes.size }, pending.size, droppedFrames, reconnectCount,
                null, nextSeq - 1, lastAckSeq,
            )
        }
        onNetworkState(state, detail)
    }

    /**
     * BaseTask.cancel runs this before cancelling the job. isSuspended stops any reconnect that
     * wakes later, and no session callback is made here.
     */
    override fun execute() {
        isSuspended = true
        synchronized(lock) {
            webSocket?.cancel()
            webSocket = null
            isOpen = false
        }
    }

    /**
     * Every path clears the reconnect flag, so a later loss can schedule again. The config is read
     * fresh, so a changed token or URL takes effect.
     */
    private suspend fun reconnectAfterDelay(delayMs: Long) {
        delay(delayMs)
        if (isSuspended || isStopped) {
            maxPendingBytes.set(false)
            return
        }
        val latestConfig = MluoConfigHolder.get().config
        if (!isConfigValid(latestConfig)) {
            maxPendingBytes.set(false)
            failSession("mluo config unavailable during reconnect")
            return
        }
        maxPendingBytes.set(false)
        connectWithConfig(latestConfig!!)
    }

    private companion object {
        /**
         * Must match the bytes frame writes: 4 + 4 + 8 + 4 + 4 = 24.
         */
        const val HEADER_SIZE = 24
        const val MAX_RECONNECTS = 3
        const val RECONNECT_DELAY_MS = 1_000L
        const val MAX_PENDING_BYTES = 16_000 * 2 * 30
    }
}
