/*
 * Implements realtime voice chat on top of the EApiCore manager. chat() returns a cold Observable
 * whose subscription builds a ChatSession, wires the TTS player and opens a smart session. Its
 * IAbaseSmart callbacks drive the conversation: session.created starts microphone streaming and
 * the idle timer, response events become OnText items, intents are deduplicated and emitted, and
 * returned audio is fed to the player. currentSession is the shared handle playIntentReply uses
 * from outside, and disposal tears down playback, audio, photo capture and the remote session.
 */
package com.pritezo.aikit.eyeear.internal

import android.content.Context
import android.location.Location
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.ImageKeyValue
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload
import com.daltenix.eyeEar.data.SmartOptionExt
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiChatAudioDebugFileWriter
import com.pritezo.aikit.audio.AiChatAudioSource
import com.pritezo.aikit.audio.AiChatDebugAudioFormat
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.aikit.eyeear.EyeEarKit
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.model.AiTtsResult
import com.pritezo.aikit.player.AiChatTtsPlayer
import com.pritezo.aikit.player.TtsAudioPlayer
import com.pritezo.aikit.util.ImageUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.UUID

internal class InternalAiChatAbility(val context: Context) : AiChatAbility {

    companion object {
        private const val TAG = "Ear#Chat"
        private const val LOCATION_PROVIDER = "aibuds_ai_chat"

        /**
         * Deduplication window in milliseconds, handed to each session's EyeEarIntentDeduper.
         */
        private const val INTENT_DEDUPE_WINDOW_MS = 2000L
    }

    private val manager = EApiCore.get()
    /**
     * Location pings use the same manager's session check, so they are skipped until a session has
     * been created.
     */
    private val runtimeLocation = EyeEarRuntimeLocation(manager::sessionIsCreated, manager::updateLocationSendPing)

    /**
     * Volatile because it is set on subscription and cleared on disposal, which can run on other
     * threads than playIntentReply. Teardown clears it only if it still refers to the disposed
     * session, so a newer chat stays reachable.
     */
    @Volatile
    private var currentSession: ChatSession? = null

    fun playIntentReply(requestId: String, source: () -> Observable<AiTtsResult>): Boolean {
        // Returns false when no chat is running. Otherwise the session's EyeEarIntentReplyPlayer
        // decides.
        return currentSession?.intentReply?.play(requestId, source) ?: false
    }

    override fun updateLocation(location: AiChatLocation?) {
        runtimeLocation.update(location)
    }

    override fun updateLocationSendPing() {
        runtimeLocation.sendPingIfSessionCreated()
    }

    override fun sendText(text: String): Boolean {
        // Delegates to submitEyeEarText, which rejects blank text and does not send while no
        // session exists.
        return submitEyeEarText(text, manager::sessionIsCreated, manager::requestToRespond)
    }

    /**
     * Per-subscription state of one chat: the emitter, player wiring, idle timeout, dialog ids per
     * response and intent deduplication. sessionId, isPhotoReceiving and intentPhotoUnderstand are
     * filled in later by the callbacks in chat() and emitIntent.
     */
    inner class ChatSession(
        val audioSource: AiAudioSource,
        val photoSource: AiPhotoSource?,
        val vadEnabled: Boolean,
        val emitter: ObservableEmitter<AiChatResult>,
        val player: AiChatTtsPlayer,
    ) {
        var sessionId: String? = null
        var isPhotoReceiving = false
        var intentPhotoUnderstand: AiChatResult.OnIntent? = null

        /**
         * Set to false when a response with text starts and back to true when playback completes.
         * With VAD off, microphone data is dropped while it is false.
         */
        @Volatile
        var acceptAudioInput = true
        /**
         * Intent replies reuse the chat's TTS player. Beginning one pauses the idle timeout, and
         * its completion runs the same onPlaybackComplete path as a normal reply.
         */
        val intentReply = EyeEarIntentReplyPlayer(
            onBegin = { pauseIdleTimeoutForSpeechCandidate() },
            start = { player.start() },
            write = { data -> player.sendData(data) },
            finish = { player.sendFinish() },
            stop = { player.stop() },
            onComplete = { onPlaybackComplete() },
            onError = { error -> Timber.tag(TAG).w(error, "intent reply failed") },
        )

        /**
         * When the controller fires, the chat Observable completes, which ends the conversation.
         */
        private val idleTimeoutController = AiChatIdleTimeoutController {
            Timber.tag(TAG).i("chat idleTimeoutDone")
            emitter.onComplete()
        }

        /**
         * Maps a response_id to the dialog id it received first, so the partial and final OnText
         * items of one response share that id.
         */
        private val responseDialogMap = HashMap<String, Int>()
        private val intentDeduper = EyeEarIntentDeduper(INTENT_DEDUPE_WINDOW_MS)

        /**
         * End of playback reopens the microphone, restarts the idle timer and notifies the
         * subscriber. It does nothing once the emitter is disposed.
         */
        fun onPlaybackComplete() {
            if (emitter.isDisposed) return
            acceptAudioInput = true
            startIdleTimeout()
            emitter.onNext(AiChatResult.OnTtsPlayComplete)
        }

        /**
         * Switches the manager to continuous speech before the source starts, then streams source
         * data to it. The PCM debug writer is created up front, and the opus writer only when the
         * source reports an opus format. Returns whether the source actually started, and chat()
         * emits OnChat only on true.
         */
        fun audioStart(): Boolean {
            manager.startSpeech(MGAudioInputMode.MGAudioInputModeContinuous)
            val writer = AiChatAudioDebugFileWriter.create(context, AiChatAudioSource.EYEEAR, AiChatDebugAudioFormat.PCM)
            var opusWriter: AiChatAudioDebugFileWriter?
            opusWriter = null

            audioSource.start(false, null, object : AiAudioSource.SourceHandler {
                override fun onFormat(format: AiAudioFormat) {
                    if (!format.isOpus) return
                    opusWriter = AiChatAudioDebugFileWriter.create(context, AiChatAudioSource.EYEEAR, AiChatDebugAudioFormat.OPUS)
                }

                override fun onRawData(data: ByteArray) {
                    // Raw bytes are recorded only after an opus format has been reported.
                    opusWriter?.write(data)
                }

                override fun onData(data: ByteArray) {
                    // With VAD on, audio always flows. With VAD off, it is dropped while
                    // acceptAudioInput is false.
                    if (!vadEnabled && !acceptAudioInput) return

                    writer?.write(data)
                    manager.sendSpeechAudioData(data, false)
                }

                override fun onFile(file: File) {
                    Timber.tag(TAG).d("audioSource onFile:%s", file.path)
                }

                // Both writers are closed on either path. An error ends the chat with the
                // throwable wrapped as cause. A normal stop sends an empty chunk flagged as the
                // last one.
                override fun onStop(throwable: Throwable?) {
                    writer?.close()
                    opusWriter?.close()
                    opusWriter = null
                    if (throwable != null) {
                        Timber.tag(TAG).w(throwable, "audioSource onStop")
                        emitter.tryOnError(AiOperationException(cause = throwable))
                        return
                    }
                    Timber.tag(TAG).d("audioSource onStop")
                    manager.sendSpeechAudioData(ByteArray(0), true)
                }

            })
            return audioSource.isStarted()
        }

        fun audioStop(throwable: Throwable? = null) {
            audioSource.stop(throwable)
        }

        /**
         * Marks a photo as pending and starts capture. The photo is used only if emitIntent has
         * stored a photo.understand intent.
         */
        fun photoStart() {
            val photoSource = photoSource
            if (photoSource == null) {
                Timber.tag(TAG).w("no photo source")
                return
            }
            isPhotoReceiving = true

            photoSource.start(object : AiPhotoSource.SourceHandler {
                override fun onPhoto(file: File?, bytes: ByteArray?) {
                    Timber.tag(TAG).d("photoSource onPhoto:%s", file?.path)
                    isPhotoReceiving = false

                    // Without a stored intent the photo is only logged. A null file still emits
                    // OnPhoto with a null path, but no request is sent.
                    val intent = intentPhotoUnderstand ?: return
                    if (file == null) {
                        emitter.onNext(AiChatResult.OnPhoto(intent.requestId, null))
                    } else {
                        emitter.onNext(AiChatResult.OnPhoto(intent.requestId, file.absolutePath))

                        // The image goes through ImageUtils.imageToBase64 and is submitted as a
                        // visual_qa input_text.submit request together with the intent's query.
                        // The request uses a fresh event id with the dashes removed.
                        val base64 = ImageUtils.imageToBase64(file.absolutePath, 500, false)
                        val id = UUID.randomUUID().toString().replace("-", "")
                        val session = Session(id, null, "input_text.submit", SessionPayload("visual_qa", SessionParameters(intent.query, listOf(ImageKeyValue("base64", base64)))))
                        manager.requestToRespond(session)
                    }
                }
            })
        }

        fun photoStop() {
            // Does nothing without a photo source. Stopping hands the source a RuntimeException.
            val photoSource = photoSource ?: return
            isPhotoReceiving = false
            photoSource.stop(RuntimeException("End photo receive"))
        }


        /**
         * These wrappers move AiChatIdleTimeoutController through its states. It is started on
         * session creation, playback end or response.done; paused at VAD speech start or when an
         * intent reply begins; confirmed on a response with text; resumed on no_speech; and
         * stopped on disposal.
         */
        fun startIdleTimeout() = idleTimeoutController.startIdleWindow()

        fun pauseIdleTimeoutForSpeechCandidate() = idleTimeoutController.pauseForSpeechCandidate()

        fun confirmValidSpeech() = idleTimeoutController.confirmValidSpeech()

        fun resumeIdleTimeoutAfterNoSpeech() = idleTimeoutController.resumeAfterNoSpeech()

        fun stopIdleTimeout() = idleTimeoutController.stop()

        fun getDialogId(responseId: String): Int {
            // The first lookup takes a new id from EyeEarKit.dialogId() and caches it. Later
            // lookups for the same response reuse that id.
            return responseDialogMap[responseId] ?: EyeEarKit.dialogId().also { responseDialogMap[responseId] = it }
        }

        /**
         * shouldHandleResponse gates a whole response.created, while shouldEmitIntent gates each
         * intent. Both delegate to the session's deduper.
         */
        fun shouldHandleResponse(responseId: String, intents: List<AiChatResult.OnIntent>): Boolean {
            return intentDeduper.shouldHandleResponse(responseId, intents)
        }

        fun shouldEmitIntent(intent: AiChatResult.OnIntent, responseId: String? = null): Boolean {
            return intentDeduper.shouldEmit(intent, responseId)
        }

    }

    /**
     * Null intents are ignored. Intents that support a reply register their requestId with
     * intentReply before being emitted. A photo.understand intent is dropped without a photo
     * source; otherwise it is stored, and its listener starts capture when the subscriber consumes
     * it or stops capture when it does not. A dialog.exit intent is emitted and then completes the
     * chat.
     */
    private fun emitIntent(session: InternalAiChatAbility.ChatSession, intent: AiChatResult.OnIntent?) {
        if (intent == null) return

        if (EyeEarKit.supportsIntentReply(intent.intent)) {
            session.intentReply.expect(intent.requestId)
        }

        if (intent.intent == "photo.understand") {
            if (session.photoSource == null) {
                Timber.tag(TAG).w("photo.understand but photoSource is null, skip")
                return
            }
            session.intentPhotoUnderstand = intent
            intent.listener = object : AiChatResult.OnIntentConsumedListener {
                override fun onConsumed(consumed: Boolean) {
                    if (consumed) {
                        session.photoStart()
                    } else {
                        session.photoStop()
                    }
                }
            }
        }
        session.emitter.onNext(intent)
        if (intent.intent == "dialog.exit") {
            session.emitter.onComplete()
        }
    }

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
        Timber.tag(TAG).i("chat locale:$locale vad:$vadEnabled isSupportEcho:$isSupportEcho")

        // This setup runs when chat() is called, not per subscription: the player is chosen as
        // ttsPlayer or the shared chat player, echo support is set and the location is stored.
        val player = ttsPlayer ?: TtsAudioPlayer.getTtsChatPlayer(context)
        player.setIsSupportEcho(isSupportEcho)
        runtimeLocation.update(location)

        return Observable.create<AiChatResult> { emitter ->
            val session = ChatSession(audioSource, photoSource, vadEnabled, emitter, player)
            // Published before the session is created so that playIntentReply can reach it.
            currentSession = session

            // Any leftover playback is stopped before this chat's listener replaces the old one.
            player.stop()
            player.setListener(object : AiChatTtsPlayer.Listener {
                override fun onPlaybackComplete() {
                    Timber.tag(TAG).i("chat onPlaybackComplete")
                    // End of playback goes to the intent reply when one is playing, and otherwise
                    // to the normal chat path.
                    if (session.intentReply.isPlayingReply()) {
                        session.intentReply.complete()
                        return
                    }
                    session.onPlaybackComplete()
                }
            })

            // The location known at creation is embedded through toSmartOptionExt, which gives
            // null when the location is invalid. Later locations are supplied on demand by
            // locationAction.
            val model = SmartOptionModel.generator(
                locale,
                EyeEarChatVoiceSelector.select(voiceId).also {
                    Timber.tag(TAG).i("chat language:%s voice:%s", locale, it)
                },
                null,
                locationCallback = runtimeLocation.current().toSmartOptionExt(),
            )
            manager.createSession("", model, null, object : IAbaseSmart {
                // Text and id of the current response. Both are reset on each accepted
                // response.created, and events for any other id are ignored.
                var responseText = ""
                var responseId: String? = null

                override fun addressAction(): String? = null

                // Returns null when no valid location is known. The timestamp is the time of the
                // call, not the time the location was captured.
                override fun locationAction() = runtimeLocation.current()?.takeIf { it.isValid() }?.let { snapshot ->
                    Location(LOCATION_PROVIDER).apply {
                        latitude = snapshot.latitude
                        longitude = snapshot.longitude
                        time = System.currentTimeMillis()
                    }
                }

                override fun onAudioData(bytes: ByteArray) {
                    Timber.tag(TAG).i("chat onAudioData:%d", bytes.size)

                    player.start()
                    player.sendData(bytes)
                }

                override fun onAudioDataFinished(str: String?) {
                    Timber.tag(TAG).i("chat onAudioDataFinished hasValue:%s", !str.isNullOrEmpty())
                    player.sendFinish()
                }

                override fun onClosed(code: Int, reason: String) {
                    Timber.tag(TAG).i("chat onClosed:%d , %s", code, reason)
                    emitter.onComplete()
                }

                override fun onFailure(code: Int, reason: String) {
                    Timber.tag(TAG).i("chat onFailure:%d , %s", code, reason)
                    // Uses tryOnError, so a failure after completion or disposal is dropped.
                    emitter.tryOnError(AiOperationException(reason, null, Int.MIN_VALUE))
                }

                override fun onIntentionAction(type: String, str: String) {
                    Timber.tag(TAG).i("chat onIntentionAction:%s", type)
                    // Each intention action gets a fresh request id and is emitted only if the
                    // deduper accepts it.
                    val intent = EyeEarIntentParser.parseIntentionAction(type, str, EyeEarKit.intentRequestId())
                    emitIntent(session, intent?.takeIf { session.shouldEmitIntent(it) })
                }

                override fun onMessage(jsonText: String) {
                    val jsonObj = runCatching { JSONObject(jsonText) }.getOrNull()
                    val type = jsonObj?.optString("type")
                    Timber.tag(TAG).i("chat onMessage type:%s", type)

                    // Error payloads are handled by handleEyeEarChatError and stop further
                    // processing. Text that is not JSON is then dropped.
                    if (handleEyeEarChatError(jsonObj, emitter)) {
                        return
                    }
                    val body = jsonObj ?: return

                    when (type) {
                        "session.created" -> {
                            session.sessionId = body.optString("session_id")
                            // OnChat and the idle timer start only once audio streaming has
                            // started.
                            if (session.audioStart()) {
                                emitter.onNext(AiChatResult.OnChat)
                                session.startIdleTimeout()
                            }
                        }

                        "response.created" -> {
                            val newResponseId = body.optString("response_id")
                            val newResponseText = body.optString("text")
                            // Responses without an id are ignored before any intent parsing.
                            if (newResponseId.isNullOrEmpty()) {
                                return
                            }

                            val responseIntents = EyeEarIntentParser.parseResponseCreatedIntent(
                                intentPayload = body.optString("intent"),
                                requestId = EyeEarKit.intentRequestId(),
                                fallbackAsrText = newResponseText,
                            )
                            if (!session.shouldHandleResponse(newResponseId, responseIntents)) {
                                return
                            }
                            val emittedIntents = responseIntents.filter { session.shouldEmitIntent(it, newResponseId) }
                            // True when the response carries a music-selection intent but the
                            // deduper rejected every intent. Its text is still emitted, but the
                            // running reply, idle timer and microphone state are left untouched.
                            val suppressMusicSelection = responseIntents.any { it.isMusicSelection() } && emittedIntents.isEmpty()

                            responseId = newResponseId
                            responseText = ""

                            // A response with text cancels any intent reply, confirms speech to
                            // the idle controller and mutes the microphone until playback
                            // completes. Its text is emitted with both flags true; deltas use
                            // false/false and the final text uses false/true.
                            if (newResponseText.isNullOrEmpty().not()) {
                                if (!suppressMusicSelection) {
                                    session.intentReply.cancel()
                                    session.confirmValidSpeech()
                                    session.acceptAudioInput = false
                                }
                                emitter.onNext(AiChatResult.OnText(session.getDialogId(newResponseId), true, newResponseText, true))
                            }

                            emittedIntents.forEach { emitIntent(session, it) }
                        }

                        "response.text.delta" -> {
                            val id = body.optString("response_id")
                            val text = body.optString("delta")
                            // Only deltas for the latest accepted response count. Each OnText
                            // carries the whole accumulated text: deltas "Hel" and "lo" emit "Hel"
                            // and then "Hello".
                            if (id != responseId) return
                            responseText += text

                            if (text.isNullOrEmpty().not()) {
                                emitter.onNext(AiChatResult.OnText(session.getDialogId(id), false, responseText, false))
                            }
                        }

                        "input_audio_buffer.no_speech" -> {
                            session.resumeIdleTimeoutAfterNoSpeech()
                        }

                        "response.done" -> {
                            // When neither the TTS player nor an intent reply is running, the idle
                            // timer restarts here instead of waiting for onPlaybackComplete.
                            if (!player.isStarted() && !session.intentReply.isPlayingReply()) {
                                session.startIdleTimeout()
                            }
                        }
                    }
                }

                override fun onMessageFinished(str: String?) {
                    val jsonObj = str?.let { runCatching { JSONObject(it) }.getOrNull() }
                    val type = jsonObj?.optString("type")
                    Timber.tag(TAG).i("chat onMessageFinished type:%s", type)
                    val body = jsonObj ?: return
                    when (type) {
                        "response.text.done" -> {
                            val id = body.optString("response_id")
                            // The final OnText is sent only for the current response, with its
                            // dialog id and full accumulated text.
                            if (responseId == id) {
                                emitter.onNext(AiChatResult.OnText(session.getDialogId(id), false, responseText, true))
                            }
                        }
                    }
                }

                override fun onVADCompleted() {
                    Timber.tag(TAG).i("chat onVADCompleted")
                }

                override fun onVADStateChanged(state: MGVADState, secondTimestamp: Long) {
                    Timber.tag(TAG).i("chat onVADStateChanged:%s , %d", state, secondTimestamp)
                    // Speech start pauses the idle timer. Speech end stops the player, so the
                    // user's speech cuts off a playing reply.
                    if (state == MGVADState.MGVADStateSpeechStart) {
                        session.pauseIdleTimeoutForSpeechCandidate()
                    } else if (state == MGVADState.MGVADStateSpeechEnd) {
                        player.stop()
                    } else if (state == MGVADState.MGVADStateSpeechNone) {
                    }
                }
            })

            // Teardown order: clear currentSession only if it is still this session, stop the
            // intent reply, timer and player, then stop audio and photo capture, and finally stop
            // the remote session by its id.
            emitter.setCancellable {
                if (currentSession === session) {
                    currentSession = null
                }
                session.intentReply.cancel()
                session.stopIdleTimeout()
                player.stop()
                session.audioStop()
                session.photoStop()
                manager.stopSession(Session(sessionId = session.sessionId))
            }
        }
    }

}

internal const val AI_CHAT_IDLE_TIMEOUT_SECONDS: Long = 15L

/**
 * Trims the text and sends it as a chat-modality input_text.submit with a fresh event id; for
 * example, "  hi " is sent as "hi". Returns false when the trimmed text is empty, when no session
 * exists or when requestToRespond throws. The injected predicates and id provider let it run
 * without the manager.
 */
internal fun submitEyeEarText(
    text: String,
    sessionIsCreated: () -> Boolean,
    requestToRespond: (Session) -> Unit,
    eventIdProvider: () -> String = { UUID.randomUUID().toString().replace("-", "") }
): Boolean {
    val normalizedText = text.trim()
    if (normalizedText.isEmpty() || !sessionIsCreated()) return false
    return runCatching {
        requestToRespond(
            Session(
                eventId = eventIdProvider(),
                type = "input_text.submit",
                payload = SessionPayload(
                    modality = "chat",
                    parameters = SessionParameters(text = normalizedText)
                )
            )
        )
        true
    }.getOrElse { false }
}

/**
 * Only a valid location is converted, and a null address becomes "". A null or invalid location
 * yields null.
 */
internal fun AiChatLocation?.toSmartOptionExt(): SmartOptionExt? {
    return if (this?.isValid() == true) {
        SmartOptionExt(
            longitude = longitude,
            latitude = latitude,
            address = address.orEmpty()
        )
    } else {
        null
    }
}
