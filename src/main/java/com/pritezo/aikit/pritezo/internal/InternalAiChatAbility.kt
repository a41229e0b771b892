package com.pritezo.aikit.pritezo.internal

import android.content.Context
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.player.AiChatTtsPlayer
import com.pritezo.aikit.player.TtsAudioPlayer
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import com.pritezo.aikit.pritezo.PritezoKit
import com.pritezo.aikit.util.ImageUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Pritezo AI chat channel over a single WebSocket.
 *
 * Flow: send session.start -> wait for session.state=ready -> stream PCM (binary) frames.
 * Multi-turn: commitTurn() finalizes the current turn and may be repeated; finishSession()
 * stops capture and ends the session.
 */
class InternalAiChatAbility(private val context: Context) : AiChatAbility {

    companion object {
        const val TAG = "Pritezo#Chat"
        /** finishSession grace window: wait for the server to close after stop; force complete on timeout. */
        internal const val FINISH_TIMEOUT_MS = 5_000L
        /** REQUEST_LOCATION: maximum wait for the business layer to answer location.update. */
        internal const val LOCATION_REQUEST_TIMEOUT_MS = 30_000L
        /** Backstop for uplink backpressure: over this WS backlog, drop new frames. */
        private const val MAX_UPLINK_QUEUE_BYTES = 1L * 1024 * 1024
    }

    /**
     * A read timeout of 0 disables it for this long-lived socket; pings every 20 s detect a dead
     * connection instead.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(20L, TimeUnit.SECONDS)
            .readTimeout(0L, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Shared by the finish and location timeouts.
     */
    internal var timerScheduler: Scheduler = Schedulers.computation()

    /** Scheduler for timeout callbacks; the main thread when null. */
    internal var finishScheduler: Scheduler? = null

    @Volatile var deviceMac: String = ""

    @Volatile internal var activeSession: ChatSession? = null

    @Volatile internal var injectedTtsPlayer: AiChatTtsPlayer? = null

    /** Latest location from the app; sent with session.start and in answers to location requests. */
    @Volatile private var latestLocation: AiChatLocation? = null

    override fun updateLocation(location: AiChatLocation?) {
        latestLocation = location
        Timber.tag(TAG).i("updateLocation hasLocation=%b valid=%b", location != null, location?.isValid() == true)
    }

    override fun updateLocationSendPing() {
        val session = activeSession ?: return
        // Taking the id cancels its timeout; a pending request with no valid location is still
        // answered, with a null location.
        val responseId = session.takePendingLocationResponseId()
        val location = latestLocation?.takeIf { it.isValid() }
        // Nothing to send when no request is pending and no valid location is cached.
        if (responseId == null && location == null) return
        Timber.tag(TAG).i("updateLocationSendPing responseId=%s hasLocation=%b", responseId, location != null)
        session.sendLocationUpdate(responseId, location)
    }

    // Reuse the injected player; fall back to the global TTS chat player otherwise.
    internal val player: AiChatTtsPlayer
        get() = injectedTtsPlayer ?: TtsAudioPlayer.getTtsChatPlayer(context)

    fun finishSession() { activeSession?.finishSession() }

    /** Finalize the current turn in multi-turn push mode (independent of VAD). */
    fun commitTurn() { activeSession?.commitTurn() }

    /** Cancel the current answer by sending `control.cancel`. Returns whether it was sent. */
    @Throws(JSONException::class)
    fun cancelCurrentTurn(): Boolean = activeSession?.cancelCurrentTurn() ?: false

    override fun chat(
        audioSource: AiAudioSource,
        photoSource: AiPhotoSource?,
        locale: String,
        vadEnabled: Boolean,
        multiModeEnabled: Boolean,
        isSupportEcho: Boolean,
        location: AiChatLocation?,
        ttsPlayer: AiChatTtsPlayer?,
        voiceId: String?,
    ): Observable<AiChatResult> {
        Timber.tag(TAG).i("chat locale:$locale vad:$vadEnabled multiMode:$multiModeEnabled isSupportEcho:$isSupportEcho")
        // The player is stored on the ability, not the session; a null ttsPlayer switches back to
        // the global chat player.
        injectedTtsPlayer = ttsPlayer
        // A null location keeps the cached one instead of clearing it.
        location?.let { latestLocation = it }
        return Observable.create { emitter ->
            player.setIsSupportEcho(isSupportEcho)
            val session = ChatSession(
                audioSource = audioSource,
                photoSource = photoSource,
                locale = locale,
                vadEnabled = vadEnabled,
                multiModeEnabled = multiModeEnabled,
                isSupportEcho = isSupportEcho,
                emitter = emitter,
            )
            activeSession = session

            // The listener is replaced on each chat, so the player reports only to the latest
            // session.
            player.setListener(object : AiChatTtsPlayer.Listener {
                override fun onPlaybackComplete() {
                    // speaking is cleared when playback ends, the same state abortTts clears, and
                    // the uplink check reads it.
                    session.speaking = false
                    if (!emitter.isDisposed) emitter.onNext(AiChatResult.OnTtsPlayComplete)
                }
            })

            val request = Request.Builder().url(PritezoChannelConfig.endpoint).build()

            session.webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    Timber.tag(TAG).i("ws onOpen")
                    // Assigned again here because onOpen runs on the socket's thread and can fire
                    // before the assignment from newWebSocket completes; sendSessionStart needs a
                    // non-null socket.
                    session.webSocket = ws
                    session.sendSessionStart()
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    handleMessage(session, text)
                }

                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    handleBinary(session, bytes)
                }

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    Timber.tag(TAG).i("ws onClosing:%d %s", code, reason)
                    // onClosing and onClosed both end the session; the completed flag in
                    // terminateByCloseCode makes the second call a no-op.
                    session.terminateByCloseCode(code)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    session.terminateByCloseCode(code)
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    // A 101 status means the upgrade itself succeeded, so it is treated as no
                    // status: the failure happened after the handshake and is reported as a plain
                    // ws failure instead of a rejected handshake.
                    val status = response?.code.takeIf { it != 101 }
                    // peekBody reads at most 512 bytes without consuming the body; runCatching
                    // keeps a body that can't be read from hiding the original failure.
                    val body = response?.let { runCatching { it.peekBody(512).string() }.getOrNull() }
                    Timber.tag(TAG).w(t, "ws onFailure status=%s body=%s", status, body)
                    emitter.tryOnError(AiOperationException(
                        message = if (status != null) "ws handshake rejected: status=$status body=$body"
                        else "ws failure: ${t.message}",
                        cause = t,
                        code = mapHandshakeFailure(status),
                    ))
                }
            })

            emitter.setCancellable {
                Timber.tag(TAG).i("chat cancelled")
                // Identity check so cancelling an older chat never clears a newer session that
                // already replaced it.
                if (activeSession === session) activeSession = null
                session.close()
            }
        }
    }

    /** Binary frames are TTS audio; they reach the player only while a TTS round is active. */
    internal fun handleBinary(session: ChatSession, bytes: ByteString) {
        if (session.emitter.isDisposed || session.completed) return
        // Binary frames that arrive before tts.start or after tts.done are discarded.
        if (!session.ttsActive) return  // outside an active TTS round
        session.ttsBytes += bytes.size
        player.sendData(bytes.toByteArray())
    }

    internal fun handleMessage(session: ChatSession, text: String) {
        if (session.emitter.isDisposed || session.completed) return
        // Frames that are not valid JSON are ignored.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (obj.optString("type")) {
            // 1) Device uplink state layer
            "asr.delta", "asr.done" -> {
                val responseId = obj.optString("response_id")
                val transcript = obj.optString("text")
                // ASR frames without response_id are dropped, so they never create a dialog id.
                if (responseId.isNotEmpty()) {
                    session.activeResponseId = responseId
                    session.emitter.onNext(AiChatResult.OnText(
                        dialogId = session.getDialogId(responseId),
                        isAsr = true,
                        text = transcript,
                        isComplete = (obj.optString("type") == "asr.done"),
                    ))
                }
            }

            // 2) Downlink text layer (accumulate by response_id; dialogId is kept per answer)
            "answer.delta" -> {
                val responseId = obj.optString("response_id")
                val delta = obj.optString("delta")
                // Frames with no response_id or an empty delta are dropped without touching the
                // active response.
                if (responseId.isEmpty() || delta.isEmpty()) return
                session.activeResponseId = responseId
                session.emitter.onNext(AiChatResult.OnText(
                    dialogId = session.getDialogId(responseId),
                    isAsr = false,
                    text = session.accumulate(responseId, delta),
                    isComplete = false,
                ))
            }

            // answer.done: text-layer completion signal
            "answer.done" -> {
                val responseId = obj.optString("response_id")
                if (responseId.isEmpty()) return
                session.emitter.onNext(AiChatResult.OnText(
                    dialogId = session.getDialogId(responseId),
                    isAsr = false,
                    text = obj.optString("text").ifEmpty { session.accumulated(responseId) },
                    isComplete = true,
                ))
            }

            // 3) Downlink audio layer
            "tts.start" -> {
                session.speaking = true
                session.ttsBytes = 0
                session.ttsActive = true
                // A tts.start without response_id keeps the current active response.
                session.activeResponseId = obj.optString("response_id").ifEmpty { session.activeResponseId }
                Timber.tag(TAG).i("tts.start")
                player.start()
            }

            "tts.done" -> {
                session.ttsActive = false
                if (obj.optBoolean("cancelled", false)) {
                    Timber.tag(TAG).i("tts.done cancelled")
                    session.abortTts("tts.done.cancelled")
                } else {
                    // Duration assumes 32 000 bytes of audio per second, e.g. 64 000 bytes logs as
                    // 2.0s.
                    Timber.tag(TAG).i("tts.done: received %d bytes (%.1fs audio)", session.ttsBytes, session.ttsBytes / 32000f)
                    player.sendFinish()
                }
            }

            // 4) Execution layer (out-of-band semantic intent -> the business layer executes)
            "intent" -> {
                val responseId = obj.optString("response_id")
                val intentId = obj.optString("intent_id")
                if (intentId.isEmpty()) return
                val intent = AiChatResult.OnIntent(
                    requestId = responseId,
                    intent = intentId,
                    query = obj.optString("query").ifEmpty { null },
                    value = obj.optString("value").ifEmpty { null },
                )
                val commandId = obj.optString("command_id")
                if (commandId.isNotEmpty()) {
                    // Stored per response so finishResponse can clear it.
                    session.commandIdMap[responseId] = commandId
                }
                intent.listener = object : AiChatResult.OnIntentConsumedListener {
                    override fun onConsumed(consumed: Boolean) {
                        // Acknowledge intents that carry a command_id.
                        if (commandId.isNotEmpty()) {
                            session.webSocket?.send(buildIntentAck(commandId, consumed).toString())
                        }
                        // photo.understand: take a photo when consumed, otherwise cancel the photo upload.
                        if (intentId == "photo.understand") {
                            if (consumed) {
                                session.photoStart(intent)
                            } else {
                                session.sendPhotoCancel(responseId)
                            }
                        }
                    }
                }
                session.emitter.onNext(intent)
            }

            // 5) Response lifecycle: clear the per-response state.
            "response.done" -> {
                val responseId = obj.optString("response_id")
                val status = obj.optString("status")
                Timber.tag(TAG).i("response.done id=%s status=%s", responseId, status)
                // Playback is aborted only if a TTS round is still open; response.cancelled below
                // always aborts.
                if (session.ttsActive) session.abortTts("response.done:$status")
                session.finishResponse(responseId)
            }

            "response.cancelled" -> {
                val responseId = obj.optString("response_id")
                Timber.tag(TAG).i("response.cancelled id=%s reason=%s", responseId, obj.optString("reason"))
                session.abortTts("response.cancelled")
                session.finishResponse(responseId)
            }

            "response.rejected" -> {
                Timber.tag(TAG).w("response.rejected code=%s id=%s", obj.optString("code"), obj.optString("response_id"))
            }

            // 6) Agent actively asks for coordinates: push fresh location.update with the given ID.
            "action" -> {
                val action = obj.optString("action")
                val responseId = obj.optString("response_id")
                when (action) {
                    "REQUEST_LOCATION" -> {
                        val location = latestLocation?.takeIf { it.isValid() }
                        Timber.tag(TAG).i("REQUEST_LOCATION id=%s hasLocation=%b", responseId, location != null)
                        if (location != null) {
                            session.sendLocationUpdate(responseId, location)
                        } else {
                            // No valid cached location: mark the request pending and ask the business layer for one.
                            session.awaitLocationFromApp(responseId)
                            session.emitter.onNext(AiChatResult.OnIntent(
                                requestId = responseId,
                                intent = "location.query",
                            ))
                        }
                    }
                    else -> Timber.tag(TAG).w("unknown action=%s id=%s", action, responseId)
                }
            }

            // 7) Error / session lifecycle
            "error" -> {
                val message = obj.optString("message")
                val code = obj.optString("code").ifEmpty { null }
                val fatal = obj.optBoolean("fatal", false)
                val businessCode = mapProtocolErrorCode(code)
                Timber.tag(TAG).w("ws error code=%s fatal=%b msg=%s", code, fatal, message)
                // Non-fatal errors are only logged; the stream stays open.
                if (fatal) {
                    session.emitter.tryOnError(AiOperationException(message = message, code = businessCode))
                }
            }

            "session.state" -> when (obj.optString("state")) {
                "ready" -> {
                    val state = obj
                    val serverLocale = state.optString("locale")
                    // A mismatch is fatal and returns before startAudio, so no PCM is ever sent
                    // for a session in the wrong locale.
                    if (serverLocale != session.locale) {
                        // Fail fast on a locale mismatch.
                        session.emitter.tryOnError(AiOperationException(
                            message = "session locale mismatch: requested=${session.locale}, " +
                                "ready=$serverLocale; refresh language catalog",
                            code = -2107,
                        ))
                        return
                    }
                    session.sessionId = state.optString("session_id").ifEmpty { null }
                    session.serverVadEnabled = state.optBoolean("vad_enabled", false)
                    session.duplexMode = state.optString("duplex_mode").ifEmpty { null }
                    // Kept null when the field is absent so cancelCurrentTurn falls back to the
                    // runtime config instead of reading false.
                    session.bargeInEnabled = if (state.has("barge_in_enabled")) state.optBoolean("barge_in_enabled") else null
                    // A repeated ready frame updates the session fields but never restarts capture
                    // or emits OnChat twice.
                    if (!session.audioStarted) {
                        // Start the PCM uplink once the session is ready and notify the business layer.
                        session.startAudio()
                        session.emitter.onNext(AiChatResult.OnChat)
                    }
                }
                "closing" -> Timber.tag(TAG).i("session.state closing")
                "closed" -> session.completeAndClose()
            }
        }
    }

    inner class ChatSession(
        val audioSource: AiAudioSource,
        val photoSource: AiPhotoSource?,
        val locale: String,
        val vadEnabled: Boolean,
        val multiModeEnabled: Boolean,
        val isSupportEcho: Boolean,
        val emitter: ObservableEmitter<AiChatResult>,
    ) {
        @Volatile var webSocket: WebSocket? = null
        @Volatile var sessionId: String? = null
        @Volatile var serverVadEnabled = false
        @Volatile var bargeInEnabled: Boolean? = null
        @Volatile var duplexMode: String? = null

        @Volatile var speaking = false
        @Volatile var ttsBytes = 0L
        @Volatile var activeResponseId: String? = null

        /** Whether there is an active round TTS (tts.start .. tts.done); binary frames only write to the player during this window. */
        @Volatile var ttsActive = false

        /** REQUEST_LOCATION id awaiting a location.update from the app; cleared together with its timeout guard. */
        @Volatile internal var pendingLocationResponseId: String? = null
        /**
         * Only read and written inside the synchronized location methods, so it needs no volatile.
         */
        private var pendingLocationGuard: Disposable? = null

        @Volatile var audioStarted = false
        @Volatile var finishing = false
        @Volatile internal var completed = false
        @Volatile internal var finishGuard: Disposable? = null
        @Volatile internal var droppedPcmFrames = 0

        /** Slices uplink PCM into frames sent over the socket; its second callback commits the turn. */
        private val slicer = PcmFrameSlicer(
            onFrame = ::sendPcmFrame,
            onTurnFull = ::commitTurn,
        )

        /**
         * Dialog ids are kept per response_id and are not removed by finishResponse, so late
         * frames for a response keep its dialog id.
         */
        internal val responseDialogMap = HashMap<String, Int>()

        internal val responseTextMap = HashMap<String, StringBuilder>()

        /** response_id -> command_id carried by intent frames. */
        internal val commandIdMap = HashMap<String, String>()

    fun getDialogId(responseId: String): Int =
        responseDialogMap.getOrPut(responseId) { PritezoKit.dialogId() }

    fun accumulate(responseId: String, delta: String): String =
        responseTextMap.getOrPut(responseId) { StringBuilder() }.append(delta).toString()

    fun accumulated(responseId: String): String =
        responseTextMap[responseId]?.toString().orEmpty()

    /** Clear the accumulated text and command id of a response; also clear the active response and a matching pending location request. */
    fun finishResponse(responseId: String) {
        // An empty id removes nothing from the maps but still clears a pending request whose id is
        // also empty.
        if (responseId.isNotEmpty()) {
            responseTextMap.remove(responseId)
            commandIdMap.remove(responseId)
        }
        if (activeResponseId == responseId) activeResponseId = null
        // Taking the id also disposes its timeout, so a finished response never gets a late null
        // location answer.
        if (pendingLocationResponseId == responseId) takePendingLocationResponseId()
    }

    /** Mark a location request as pending; on timeout it is answered without a location. */
    @Synchronized
    fun awaitLocationFromApp(responseId: String) {
        // Only one location request is pending at a time; an older one is first answered with a
        // null location, which also disposes its timer.
        failPendingLocation("superseded by $responseId")
        pendingLocationResponseId = responseId
        // After 30 000 ms the request is answered without a location; the callback runs on
        // finishScheduler, or the main thread when that is null.
        pendingLocationGuard = Observable.timer(LOCATION_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS, timerScheduler)
            .observeOn(finishScheduler ?: AndroidSchedulers.mainThread())
            .subscribe { failPendingLocation("timeout") }
    }

    /** Take and clear the pending location request id and its timeout; null when none is pending. */
    @Synchronized
    fun takePendingLocationResponseId(): String? {
        val responseId = pendingLocationResponseId ?: return null
        pendingLocationResponseId = null
        pendingLocationGuard?.dispose()
        pendingLocationGuard = null
        return responseId
    }

    @Synchronized
    fun failPendingLocation(reason: String) {
        val responseId = takePendingLocationResponseId() ?: return
        Timber.tag(TAG).w("REQUEST_LOCATION id=%s unanswered: %s", responseId, reason)
        sendLocationUpdate(responseId, null)
    }

    /** Cancel the current answer by sending `control.cancel`. Returns whether it was sent (active response and barge-in allowed). */
    @Throws(JSONException::class)
    fun cancelCurrentTurn(): Boolean {
        // Precedence: the server's barge_in_enabled, then the runtime config, then allowed by
        // default.
        val supported = bargeInEnabled ?: PritezoChannelConfig.runtimeBargeInEnabled ?: true
        if (!supported) {
            Timber.tag(TAG).i("cancelCurrentTurn skipped: barge_in disabled by server")
            return false
        }
        val responseId = activeResponseId ?: run {
            Timber.tag(TAG).i("cancelCurrentTurn skipped: no active response")
            return false
        }
        webSocket?.send(buildControlCancel(responseId).toString())
        return true
    }

    /** Stop local TTS playback and emit OnTtsPlayComplete. */
    internal fun abortTts(reason: String) {
        // Closing the TTS window first stops further binary frames from reaching the player while
        // it flushes.
        ttsActive = false
        if (!player.flush()) Timber.tag(TAG).i("playback flush unsupported, fell back to stop: %s", reason)
        speaking = false
        // OnTtsPlayComplete is emitted whether flush succeeded or not.
        if (!emitter.isDisposed) emitter.onNext(AiChatResult.OnTtsPlayComplete)
    }

    fun sendSessionStart() {
        // A runtime config value overrides the vadEnabled passed to chat.
        val vad = PritezoChannelConfig.runtimeVadEnabled ?: vadEnabled
        val start = buildSessionStart(
            locale = locale,
            vadEnabled = vad,
            multiModeEnabled = effectiveMultiMode(multiModeEnabled),
            mac = deviceMac,
            location = latestLocation,
        )
        webSocket?.send(start.toString())
    }

    /** Send location.update for a request; a null location answers it without one. */
    fun sendLocationUpdate(responseId: String?, location: AiChatLocation?) {
        // Send and build failures are swallowed; a null socket sends nothing.
        runCatching { webSocket?.send(buildLocationUpdate(responseId, location).toString()) }
    }

    fun startAudio() {
        if (audioStarted) return
        audioStarted = true
        audioSource.start(false, null, object : AiAudioSource.SourceHandler {
            override fun onData(data: ByteArray) {
                onUplinkPcm(data)
            }
            override fun onStop(throwable: Throwable?) {
                onAudioSourceStopped(throwable)
            }
            override fun onFile(file: File) {}
            override fun onRawData(data: ByteArray) {}
            override fun onFormat(format: AiAudioFormat) {}
        })
    }

    internal fun onUplinkPcm(data: ByteArray) {
        // Uplink PCM passes through shouldSendUplink with the echo flag and the current speaking
        // state before it is sliced.
        if (shouldSendUplink(isSupportEcho, speaking)) slicer.offer(data)
    }

    /** Send one PCM frame; drop it when the socket's send queue exceeds MAX_UPLINK_QUEUE_BYTES. */
    private fun sendPcmFrame(frame: ByteArray) {
        val ws = webSocket ?: return
        // Frames are dropped, not queued, once more than 1 MiB (1 048 576 bytes) is waiting in the
        // socket; droppedPcmFrames counts them.
        if (ws.queueSize() > MAX_UPLINK_QUEUE_BYTES) {
            droppedPcmFrames++
            Timber.tag(TAG).w("uplink backpressure: drop pcm frame, dropped=%d queue=%d", droppedPcmFrames, ws.queueSize())
            return
        }
        ws.send(frame.toByteString())
    }

    internal fun onAudioSourceStopped(throwable: Throwable?) {
        if (throwable != null) {
            Timber.tag(TAG).w(throwable, "audioSource onStop")
            emitter.tryOnError(AiOperationException(cause = throwable))
        } else {
            // Capture ended normally: send the slicer's tail, then tell the server to stop.
            flushPendingPcm()
            runCatching { webSocket?.send(JSONObject().put("type", "control.stop").toString()) }
        }
    }

    /** Start photo capture on photo.understand; file -> photo upload (base64) / none -> photo cancel. */
    fun photoStart(intent: AiChatResult.OnIntent) {
        val source = photoSource
        if (source == null) {
            Timber.tag(TAG).w("photo.understand but photoSource is null, cancel")
            // The app is told no photo was taken before the cancel goes to the server.
            if (!emitter.isDisposed) emitter.onNext(AiChatResult.OnPhoto(intent.requestId, null))
            sendPhotoCancel(intent.requestId)
            return
        }
        source.start(object : AiPhotoSource.SourceHandler {
            override fun onPhoto(file: File?, bytes: ByteArray?) {
                Timber.tag(TAG).d("photoSource onPhoto:%s", file?.path)
                if (file == null) {
                    if (!emitter.isDisposed) emitter.onNext(AiChatResult.OnPhoto(intent.requestId, null))
                    sendPhotoCancel(intent.requestId)
                    return
                }
                if (!emitter.isDisposed) emitter.onNext(AiChatResult.OnPhoto(intent.requestId, file.absolutePath))
                val base64 = ImageUtils.imageToBase64(file.absolutePath, 500, false)
                // A file that can't be encoded is reported to the server as a cancel; the app
                // already received its path.
                if (base64 == null) {
                    sendPhotoCancel(intent.requestId)
                } else {
                    runCatching { webSocket?.send(buildPhotoUpload(intent.requestId, "jpeg", base64).toString()) }
                }
            }
        })
    }

    fun sendPhotoCancel(responseId: String) {
        runCatching { webSocket?.send(buildPhotoCancel(responseId).toString()) }
    }

    fun close() {
        // Dispose the finish timer first so a pending timeout can't run completeAndClose after
        // teardown.
        finishGuard?.dispose()
        finishGuard = null
        takePendingLocationResponseId()
        val ws = webSocket
        // Cleared before closing so late callbacks such as intent acks, photo uploads and location
        // answers see a null socket and send nothing.
        webSocket = null
        // Each teardown step is wrapped on its own, so one failing call doesn't skip the rest.
        // close never emits a terminal event; the emitter is already being cancelled.
        runCatching { audioSource.stop() }
        runCatching { player.stop() }
        runCatching { ws?.close(1000, "client stop") }
    }

    /**
     * Stop capture and wait for the server to close the session; after FINISH_TIMEOUT_MS
     * complete anyway.
     */
    fun finishSession() {
        // Idempotent: repeated calls, or calls after completion, do nothing.
        if (finishing || completed) return
        finishing = true
        Timber.tag(TAG).i("finishSession: stop capture, flush tail and end session")
        runCatching { audioSource.stop() }
        // If the server never closes within 5 000 ms, the session completes locally.
        finishGuard = Observable.timer(FINISH_TIMEOUT_MS, TimeUnit.MILLISECONDS, timerScheduler)
            .observeOn(finishScheduler ?: AndroidSchedulers.mainThread())
            .subscribe {
                Timber.tag(TAG).w("finishSession timeout, force complete")
                completeAndClose()
            }
    }

    /** seal the current turn in multi-turn push mode (caller-initiated); keep the socket and continue feeding the next turn. */
    fun commitTurn() {
        // No commit once the session is finishing or completed.
        if (finishing || completed) {
            Timber.tag(TAG).w("commitTurn ignored: finishing=%b completed=%b", finishing, completed)
            return
        }
        // Flush buffered PCM into this turn, send audio.commit, then reset the slicer for the next turn.
        flushPendingPcm()
        // Each commit carries a new random id. The slicer is reset even when the socket is null.
        webSocket?.send(buildAudioCommit(UUID.randomUUID().toString()).toString())
        slicer.resetTurn()
    }

    /** Flush the slicer's buffered PCM. */
    fun flushPendingPcm() { slicer.flush() }

    fun completeAndClose() {
        // completeAndClose and terminateByCloseCode share the completed flag; whichever runs first
        // decides the terminal event.
        if (completed) return
        completed = true
        finishGuard?.dispose()
        finishGuard = null
        val ws = webSocket
        webSocket = null
        runCatching { ws?.close(1000, "client finish") }
        if (!emitter.isDisposed) emitter.onComplete()
    }

    fun terminateByCloseCode(code: Int) {
        if (completed) return
        completed = true
        finishGuard?.dispose()
        finishGuard = null
        val businessCode = mapCloseCode(code)
        // A close code that maps to a business code fails the stream; any other code completes it
        // normally.
        if (businessCode != null) {
            emitter.tryOnError(AiOperationException(message = "ws closed:$code", code = businessCode))
        } else if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }
}
}

/**
 * Sent as protocol_version in every session.start built here.
 */
internal const val PROTOCOL_VERSION = 1

/** session.start JSON. mac 非空才放入. */
internal fun buildSessionStart(
    locale: String,
    vadEnabled: Boolean,
    multiModeEnabled: Boolean,
    mac: String,
    location: AiChatLocation? = null,
): JSONObject = JSONObject().put("type", "session.start")
    .put("protocol_version", PROTOCOL_VERSION).put("mode", "dialog")
    .put("locale", locale).put("vad_enabled", vadEnabled).put("multi_mode", multiModeEnabled)
    .put("client_capabilities", JSONObject().put("aec", true).put("playback_flush", true))
    .also { if (mac.isNotBlank()) it.put("mac", mac) }
    .also { obj -> location?.let { it.toProtocolJson()?.let { json -> obj.put("location", json) } } }

/**
 * Effective multi_mode for this session given the LOCAL capability and the runtime bundle override.
 * • runtimeMultiMode == null (bundle has no key): follow local.
 * • runtimeMultiMode == true : follow local.
 * • runtimeMultiMode == false: multi_mode is off.
 */
internal fun effectiveMultiMode(local: Boolean): Boolean =
    if (PritezoChannelConfig.runtimeMultiMode ?: local) local else false

/**
 * Uplink gate: audio is sent while AEC is on, or while the far end is not speaking.
 */
internal fun shouldSendUplink(aec: Boolean, speaking: Boolean): Boolean =
    aec || !speaking
