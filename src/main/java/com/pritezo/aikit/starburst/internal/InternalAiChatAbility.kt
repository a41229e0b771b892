/*
 * Runs StarBurst multimodal voice chat and text requests for one AiKit instance. chat() returns a
 * cold Observable. Each subscription configures the SDK chat manager, installs a new
 * StreamAudioRecorder and builds a ChatSession for its own state. It then registers the recorder,
 * TTS player and voice chat callbacks before starting voice chat. Audio flows from the
 * AiAudioSource through ChatSession into the recorder and local VAD. SDK callbacks become
 * AiChatResult items, and TTS bytes go to the player and to per-dialog PCM files. sendText and the
 * callbacks share textRequestLifecycle, which decides whether a recorder stop or an "over" state
 * ends the chat or pauses audio and restarts voice.
 */
package com.pritezo.aikit.starburst.internal

import android.content.Context
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IMultiModalChatManager
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.multimodal.MultiModalChatWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.core.recorder.VoiceActivationMode
import com.pellanex.sdk.req.VoiceChatStartConfig
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiChatAudioDebugFileWriter
import com.pritezo.aikit.audio.AiChatAudioSource
import com.pritezo.aikit.audio.AiChatDebugAudioFormat
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.player.AiChatTtsPlayer
import com.pritezo.aikit.player.TtsAudioPlayer
import com.pritezo.aikit.starburst.StarBurstChatStartupTrace
import com.pritezo.aikit.starburst.StarBurstKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * canReuseWebSocket comes from StarBurstKit. It is asked once per chat subscription, by
 * markReusedWebSocketIfOpen, before voice chat starts.
 */
internal class InternalAiChatAbility(
    val context: Context,
    private val canReuseWebSocket: () -> Boolean,
) : AiChatAbility {

    companion object {
        private const val TAG = "Star#Chat"
        private const val SPEAKER_ROLE_DEFAULT = "ZNT002" // 默认发音人
    }

    val manager: IMultiModalChatManager = StarBurstSdk.getInstance().clientApi.multiModalChatManager
    /**
     * One lifecycle per instance, shared by sendText and every chat subscription; each new
     * subscription clears it.
     */
    val textRequestLifecycle = StarBurstTextRequestLifecycle()
    /**
     * Replaced by each chat subscription with its own config, so sendText uses the location of the
     * latest chat. Before any chat, it is a default with the same end window.
     */
    private var voiceChatStartConfig = VoiceChatStartConfig().setEndWindowSize(900)

    /**
     * Blank text returns false before the lifecycle is touched. begin() runs before the request,
     * so callbacks the request triggers already see a text request, and a failed submit clears it
     * again. Example: " hi " sends "hi" and returns true.
     */
    override fun sendText(text: String): Boolean {
        if (text.isBlank()) return false
        textRequestLifecycle.begin()
        val sent = submitStarBurstText(text) { query ->
            manager.requestByText(query, voiceChatStartConfig)
        }
        if (!sent) {
            textRequestLifecycle.clear()
        }
        return sent
    }

    /**
     * 根据语言代码获取发音人角色ID
     * @param language 语言代码（如：zh, en, ja, ko等）
     * @return 发音人角色ID，未找到时返回 null
     */
    private fun getSpeakerRole(language: String): String? {
        // 语言代码到发音人角色的映射表
        return mapOf(
            "zh" to "ZNT002", // 中文
            "en" to "ZNT002", // 英文
            "de" to "ZNT007", // 德文
            "fil" to "ZNT008", // 菲律宾文
            "th" to "ZNT009", // 泰文
            "ar" to "ZNT010", // 阿拉伯文
            "es" to "ZNT011", // 西班牙文
            "fr" to "ZNT012", // 法文
            "id" to "ZNT013", // 印尼文
            "ja" to "ZNT014", // 日文
            "ko" to "ZNT015", // 韩文
            "ms" to "ZNT016", // 马来文
            "pt" to "ZNT017", // 葡萄牙文
            "vi" to "ZNT018", // 越南文
            "ru" to "ZNT019", // 俄文
            "da" to "ZNT020", // 丹麦文
            "el" to "ZNT021", // 希腊文
            "fi" to "ZNT022", // 芬兰文
            "he" to "ZNT023", // 希伯来文
            "hi" to "ZNT024", // 印地文
            "it" to "ZNT025", // 意大利文
            "nl" to "ZNT026", // 荷兰文
            "no" to "ZNT027", // 挪威语
            "sv" to "ZNT028", // 瑞典语
            "pl" to "ZNT029", // 波兰文
            "sw" to "ZNT030", // 斯瓦希里语
            "tr" to "ZNT031", // 土耳其文
        )[language]
    }

    /**
     * 根据locale设置对应的发音人
     * 流程：先拉取发音人列表，再根据locale匹配设置对应的发音人
     * @param locale 语言区域标识
     */
    private fun setSpeaker(locale: String): Completable {
        // split always yields at least one element. languageFull is therefore the whole locale
        // when there is no hyphen, and empty for an empty locale.
        val languageParts = locale.split("-")
        val languageFull = languageParts.getOrNull(0)
        val country = languageParts.getOrNull(1)

        val languageFullRole = if (languageFull.isNullOrEmpty().not()) getSpeakerRole(languageFull!!) else null
        // The second part is looked up only when the first gives nothing. Example: "de-DE" gives
        // "ZNT007" from "de", while "xx-YY" finds neither and falls back to SPEAKER_ROLE_DEFAULT.
        val countryRole = if (languageFullRole.isNullOrEmpty() && country.isNullOrEmpty().not()) getSpeakerRole(country!!) else languageFullRole
        val speakerRole = if (countryRole.isNullOrEmpty()) SPEAKER_ROLE_DEFAULT else countryRole

        // Completes without setting a speaker when the SDK list is null or empty, and picks the
        // first listed speaker when the role is absent. It fails with a timeout error if the list
        // callback does not arrive within 5 seconds.
        return Completable.create { emitter ->
            // 第一步：拉取发音人列表
            manager.getVcSpeakerList { speakerList ->
                if (speakerList.isNullOrEmpty()) {
                    emitter.onComplete()
                    return@getVcSpeakerList
                }

                // 第二步：根据locale转换的speakerRole从列表中找到匹配的发音人
                val speaker = speakerList.find { it.role == speakerRole } ?: speakerList.first()
                Timber.tag(TAG).i("chat set speaker:" + speaker.role)
                // 第三步：设置发音人
                manager.setVcSpeaker(speaker)
                emitter.onComplete()
            }
        }.timeout(5, TimeUnit.SECONDS)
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
        voiceId: String?
    ): Observable<AiChatResult> {
        // Uses the trace of an audio source that implements StarBurstChatStartupTrace. A null id
        // alone is replaced by a time-based id, and the start time falls back to now only when the
        // source carries no trace.
        val startupTrace = run {
            val traced = audioSource as? StarBurstChatStartupTrace
            ChatStartupTrace(
                startupId = traced?.aiChatStartupId ?: "native-chat-${System.currentTimeMillis()}",
                startedAt = traced?.aiChatStartupStartedAt ?: SystemClock.elapsedRealtime(),
            )
        }
        Timber.tag(TAG).i("chat locale:$locale vad:$vadEnabled isSupportEcho:$isSupportEcho")
        // Without a player argument, the player from TtsAudioPlayer.getTtsChatPlayer is used.
        val currentTtsPlayer = ttsPlayer ?: TtsAudioPlayer.getTtsChatPlayer(context)
        Timber.tag("AIChatStartup")
            .i(
                "startupId=${startupTrace.startupId} stage=starburst_chat result=started audioSource=${audioSource::class.java.simpleName} " +
                    "vadEnabled=$vadEnabled multiMode=$multiModeEnabled",
            )
        // Runs when chat() is called, not on subscription, so it changes the player even if the
        // Observable is never subscribed.
        currentTtsPlayer.setIsSupportEcho(isSupportEcho)
        return Observable.create { emitter ->
            textRequestLifecycle.clear()
            val config = VoiceChatStartConfig().setEndWindowSize(900).apply {
                if (location?.address?.isNotEmpty() == true) {
                    setLocation(location.address)
                }
            }
            // Stored so that sendText during this chat reuses the same config and location.
            voiceChatStartConfig = config
            manager.setMultiMode(multiModeEnabled)

            // 开启预VAD缓冲
            val startBufferMs = 650 //ms
            // The pre-VAD buffer is an SDK-wide setting, enabled with 650 ms for every chat
            // subscription.
            StarBurstSdk.getInstance().setEnablePreVadCacheBuffer(true)
            StarBurstSdk.getInstance().setPreVadCacheBufferMs(startBufferMs)

            val audioRecorder = StreamAudioRecorder()

            // One session per subscription, so each subscription has its own dialog id, flags, VAD
            // and TTS files.
            val session = ChatSession(
                audioSource = audioSource,
                photoSource = photoSource,
                recorder = audioRecorder,
                vadEnabled = vadEnabled,
                player = currentTtsPlayer,
                emitter = emitter,
                startupTrace = startupTrace,
            )
            // Kept in a variable so the same listener can be registered again when voice restarts
            // after a text request.
            val audioRecorderStateListener = object : IBaseAudioRecorder.RecorderStateListener {
                override fun onStarted(
                    format: String,
                    codec: String,
                    opusInputPackageSize: Int,
                    opusOutputPackageSize: Int,
                ) {
                    // not use
                }

                // Passes the recorder error to the audio source's stop; the subscriber is not
                // errored here.
                override fun onError(message: String) {
                    Timber.tag(TAG).d("chat recorder onError: %s", message)
                    Timber.tag("AIChatStartup")
                        .i(
                            "startupId=${startupTrace.startupId} stage=recorder_start result=failed reason=sdk_error " +
                                "nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}",
                        )
                    session.audioStop(IllegalStateException(message))
                }

                // Starts or resumes the audio source. Only if the source reports started is local
                // audio marked ready and OnChat emitted, and chatEmitted limits OnChat to once per
                // session even when voice restarts.
                override fun onStarted() {
                    Timber.tag(TAG).d("chat recorder onStarted")
                    Timber.tag("AIChatStartup")
                        .i("startupId=${startupTrace.startupId} stage=recorder_start result=success nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}")
                    if (session.audioStartOrResume()) {
                        session.markLocalAudioReady()
                        if (session.markChatEmittedOnce()) {
                            emitter.onNext(AiChatResult.OnChat)
                        }
                    }
                }

                override fun onStopped() {
                    Timber.tag(TAG).d("chat recorder onStopped")
                    // During a text request the source keeps running while onData drops frames, so
                    // a later onStarted resumes it without starting the source again.
                    if (textRequestLifecycle.shouldKeepAudioSourceOnRecorderStop()) {
                        Timber.tag(TAG).i("chat recorder stopped by text request, keep audio source alive")
                        session.pauseUpstream()
                    } else {
                        session.audioStop()
                    }
                }

                override fun onFileSaved(path: String) {}
            }
            audioRecorder.addRecorderStateListener(audioRecorderStateListener)

            StarBurstSdk.getInstance().setAudioRecorder(audioRecorder)

            // Stops any playback before the new listener is installed.
            currentTtsPlayer.stop()
            currentTtsPlayer.setListener(object : AiChatTtsPlayer.Listener {
                override fun onPlaybackComplete() {
                    emitter.onNext(AiChatResult.OnTtsPlayComplete)

                    // Reports playback end for the current dialog once, then resets the id to -1.
                    // A repeated completion, or one with no dialog, sends nothing.
                    if (session.currentDialogId != -1) {
                        manager.audioPlayEnd(session.currentDialogId)
                        session.currentDialogId = -1
                    }
                }
            })

            manager.setVoiceChatCallback(object : IVoiceChatCallback {

                override fun onOpen() {
                    Timber.tag(TAG).i("chat onOpen")
                    // Feeds the transport gate, whose ready log names local audio and the
                    // websocket opening as its signals.
                    session.markWebSocketOpen("callback")
                }

                override fun onStateChange(
                    status: String,
                ) {
                }

                // 响应会话状态
                override fun onStateChange(
                    dialogId: Int,
                    state: String?,
                ) {
                    Timber.tag(TAG).d("chat onStateChange:%s", state)
                    // Recorded for every state before the state is checked, so onSpeech and
                    // audioPlayEnd follow the latest dialog.
                    session.currentDialogId = dialogId
                    // An "over" either completes the chat, or, when it ends a text request, is
                    // swallowed and may restart voice chat with this subscription's config.
                    if (state == "over") {
                        if (textRequestLifecycle.shouldCompleteOnOver()) {
                            emitter.onComplete()
                            return
                        }
                        Timber.tag(TAG).d("chat ignore text request over dialogId=%d", dialogId)
                        if (textRequestLifecycle.shouldRestartVoiceOnOver()) {
                            Timber.tag(TAG).i("chat restart voice after text request dialogId=%d", dialogId)
                            // 文本请求结束后重新开启语音会话
                            audioRecorder.addRecorderStateListener(audioRecorderStateListener)
                            manager.startVoiceChat(config)
                        }
                        return
                    } else if (state == "start") {
                        manager.interrupt()
                        currentTtsPlayer.stop()
                    }
                }

                // 语音数据推送
                override fun onSpeech(
                    type: Int,
                    dialogId: Int,
                    durationMS: Int,
                    data: ByteArray?,
                ) {
                    Timber.tag(TAG).d("chat OnSpeech:$type , $dialogId , $durationMS , ${data?.size}")
                    data?.let {
                        if (it.isNotEmpty()) {
                            // 非当前会话的包直接丢弃
                            if (session.currentDialogId != dialogId) {
                                currentTtsPlayer.stop()
                                return
                            }
                            // An 8-byte packet marks the end of a dialog's audio: it closes that
                            // dialog's PCM file and is followed by sendFinish. Example: packets of
                            // 640, 640 and 8 bytes for dialog 3 write 1280 bytes to dialog_3.pcm,
                            // while the player receives all three.
                            val isFrameDone = it.size == 8
                            session.writeTtsPcm(dialogId, it, isFrameDone)
                            currentTtsPlayer.start()
                            currentTtsPlayer.sendData(it)
                            if (isFrameDone) {
                                currentTtsPlayer.sendFinish()
                            }
                        }
                    }
                }

                // ASR识别
                override fun onAsr(dialogId: Int, isEnd: Boolean, text: String) {
                    // The lifecycle is told of every ASR callback, including ones the deduper then
                    // suppresses.
                    textRequestLifecycle.onVoiceTurn()
                    if (!session.shouldEmitAsr(dialogId, isEnd, text)) {
                        return
                    }
                    Timber.tag(TAG).d("chat OnAsr: $dialogId , $isEnd , $$text")
                    emitter.onNext(AiChatResult.OnText(dialogId, true, text, isEnd))
                }

                // 回复文本
                override fun onResponse(dialogId: Int, isEnd: Boolean, text: String) {
                    // Lets the lifecycle see when a response ends, before the text is emitted.
                    textRequestLifecycle.onResponse(isEnd)
                    Timber.tag(TAG).d("chat OnRespond: $dialogId , $isEnd , $text")
                    emitter.onNext(AiChatResult.OnText(dialogId, false, text, isEnd))
                }

                override fun onError(code: Int, errorMsg: String?) {
                    Timber.tag(TAG).i("chat onError: $code  ,  $errorMsg")
                    val isWarning = ErrorCode.isAsrWarning(code)
                    Timber.tag("AIChatStartup")
                        .i(
                            "startupId=${startupTrace.startupId} stage=starburst_chat result=${if (isWarning) "warning" else "failed"} errorCode=$code " +
                                "nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}",
                        )
                    // A non-warning error clears the text request, invalidates the session and
                    // errors the stream. RxJava then disposes the emitter, which runs the
                    // cancellable cleanup below.
                    if (!isWarning) {
                        textRequestLifecycle.clear()
                        session.invalidate()
                        emitter.tryOnError(AiOperationException(errorMsg, code = code))
                    }
                }

                override fun onAudioFileSave(filepath: String?) {
                    Timber.tag(TAG).i("chat onAudioFileSave:%s ", filepath)
                }

                override fun onIntent(
                    intent: VoiceChatIntent?,
                    intentStatus: Int,
                    dialogId: String?,
                ) {
                    Timber.tag(TAG).i("chat onIntent:%s , %d ,%s", intent, intentStatus, dialogId)
                    // A missing intent or intent name is ignored without emitting anything.
                    if (intent?.intent == null) return

                    val intentType = normalizeStarBurstIntent(intent.intent ?: return)

                    // Uses the SDK's requestId when present, otherwise the next process-wide id
                    // from StarBurstKit.
                    val result = AiChatResult.OnIntent(intent.requestId ?: StarBurstKit.intentRequestId(), intentType, intent.query, intent.value)
                    // Without a photo source, photo.understand is dropped entirely. Otherwise, the
                    // consumer's answer on the listener decides whether the photo source starts or
                    // stops.
                    if (intentType == "photo.understand") {
                        if (session.photoSource == null) {
                            Timber.tag(TAG).w("photo.understand but photoSource is null, skip")
                            return
                        }
                        session.intentPhotoUnderstand = result
                        result.listener = object : AiChatResult.OnIntentConsumedListener {
                            override fun onConsumed(consumed: Boolean) {
                                if (consumed) {
                                    session.photoStart()
                                } else {
                                    session.photoStop()
                                }
                            }
                        }
                    }
                    emitter.onNext(result)
                    // dialog.exit is emitted first, and then the stream completes.
                    if (intentType == "dialog.exit") {
                        emitter.onComplete()
                    }
                }

                override fun onTtsSampleRate(sampleRate: Int, channel: Int) {
                    Timber.tag(TAG).i("chat onTtsSampleRate:%d , %d", sampleRate, channel)
                }

            })

            //开始聊天
            session.markReusedWebSocketIfOpen()
            // The reuse check just above runs before startVoiceChat and depends on the kit's BT
            // init and authentication state.
            Timber.tag("AIChatStartup")
                .i("startupId=${startupTrace.startupId} stage=start_voice_chat result=started nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}")
            manager.startVoiceChat(config)
            Timber.tag("AIChatStartup")
                .i("startupId=${startupTrace.startupId} stage=start_voice_chat result=dispatched nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}")

            // Runs on dispose and, through the create emitter, after onComplete or onError. The
            // session is invalidated and the text request cleared before audio, photo, TTS files
            // and the SDK voice chat are stopped.
            emitter.setCancellable {
                session.invalidate()
                textRequestLifecycle.clear()
                currentTtsPlayer.stop()
                session.audioStop()
                session.photoStop()
                session.closeTtsStreams()
                manager.interrupt()
                manager.stopVoiceChat()
            }
        }
    }

    /**
     * Per-subscription chat state. Fields written from SDK, recorder and source callbacks are
     * plain vars, except firstRawDataAt and the atomic flags.
     */
    inner class ChatSession(
        val audioSource: AiAudioSource,
        val photoSource: AiPhotoSource?,
        val recorder: BaseAudioRecorder,
        val vadEnabled: Boolean,
        val player: AiChatTtsPlayer,
        val emitter: ObservableEmitter<AiChatResult>,
        val startupTrace: ChatStartupTrace,
    ) {
        /**
         * Written by onRawData and read by onData to compute the raw-to-PCM delay of the first
         * frame.
         */
        @Volatile
        var firstRawDataAt: Long? = null

        /**
         * -1 means no dialog. It is set by onStateChange and reset after playback completes.
         */
        var currentDialogId: Int = -1
        var isVadStarted: Boolean = false
        /**
         * The last photo.understand intent; onPhoto uses its requestId and query.
         */
        var intentPhotoUnderstand: AiChatResult.OnIntent? = null
        /**
         * True while a photo is awaited; onData skips local VAD meanwhile.
         */
        var isPhotoReceiving: Boolean = false
        private val chatVad = createStarBurstChatVad()
        /**
         * Created with the session: a folder named by the current ms time under tts_pcm, in the
         * first external cache dir, or in the internal cache dir when there is none.
         */
        private val sessionDir = File(ContextCompat.getExternalCacheDirs(context).firstOrNull() ?: context.cacheDir, "tts_pcm/${System.currentTimeMillis()}").apply { mkdirs() }
        /**
         * One open file per dialog id. An entry is removed when that dialog's end packet arrives,
         * and all remaining files are closed by closeTtsStreams.
         */
        private val ttsOutputStreams = mutableMapOf<Int, FileOutputStream>()
        val firstRawDataLogged = AtomicBoolean(false)
        val firstPcmLogged = AtomicBoolean(false)
        private val chatEmitted = AtomicBoolean(false)
        val upstreamPaused = AtomicBoolean(false)
        private val finalAsrDeduper = StarBurstFinalAsrDeduper()
        private val transportReadyGate = StarBurstChatTransportReadyGate(
            isWebSocketOpen = { isWebSocketOpen() },
            onReady = {
                Timber.tag("AIChatStartup")
                    .i(
                        "startupId=${startupTrace.startupId} stage=chat_transport_ready result=success " +
                            "readySignals=local_audio,websocket_open nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}",
                    )
            },
        )

        fun markLocalAudioReady() {
            transportReadyGate.markLocalAudioReady()
        }

        /**
         * True only for the first caller in this session.
         */
        fun markChatEmittedOnce(): Boolean = chatEmitted.compareAndSet(false, true)

        fun markWebSocketOpen(source: String) {
            // Logs success or ignored, depending on whether the gate accepts the signal.
            val accepted = transportReadyGate.markWebSocketOpen()
            Timber.tag("AIChatStartup")
                .i(
                    "startupId=${startupTrace.startupId} stage=websocket_open result=${if (accepted) "success" else "ignored"} " +
                        "source=$source ${if (accepted) "nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}" else "reason=session_inactive_or_socket_closed"}",
                )
        }

        fun markReusedWebSocketIfOpen() {
            // Skipped when the kit's current init is not ready or not authenticated; otherwise
            // handled like onOpen, with source "reused".
            if (!canReuseWebSocket()) {
                Timber.tag("AIChatStartup")
                    .i(
                        "startupId=${startupTrace.startupId} stage=websocket_open result=skipped source=reused " +
                            "reason=current_init_not_ready",
                    )
                return
            }
            markWebSocketOpen("reused")
        }

        /**
         * Called from the error paths and the cancellable; closes the transport gate and the local
         * VAD.
         */
        fun invalidate() {
            transportReadyGate.invalidate()
            chatVad.close()
        }

        fun shouldEmitAsr(dialogId: Int, isEnd: Boolean, text: String): Boolean {
            return finalAsrDeduper.shouldEmit(dialogId, isEnd, text)
        }

        private fun isWebSocketOpen(): Boolean {
            // Any throwable from the SDK singleton counts as closed.
            return try {
                MultiModalChatWs.getInstance(context).isOpen()
            } catch (error: Throwable) {
                false
            }
        }

        fun writeTtsPcm(dialogId: Int, data: ByteArray, isFrameDone: Boolean) {
            try {
                // Opens dialog_<id>.pcm on first use for a dialog. The end packet flushes and
                // closes the file instead of being written. The next packet for that id opens a
                // new file, which overwrites the old one.
                val stream = ttsOutputStreams.getOrPut(dialogId) {
                    FileOutputStream(File(sessionDir, "dialog_$dialogId.pcm"))
                }
                if (isFrameDone) {
                    stream.flush()
                    stream.close()
                    ttsOutputStreams.remove(dialogId)
                    Timber.tag(TAG).i("tts pcm saved: dialog_$dialogId.pcm")
                } else {
                    stream.write(data)
                }
            } catch (e: Throwable) {
                // Write errors are only logged, so playback continues.
                Timber.tag(TAG).w(e, "tts pcm write error dialogId=$dialogId")
            }
        }

        fun closeTtsStreams() {
            ttsOutputStreams.values.forEach { runCatching { it.close() } }
            ttsOutputStreams.clear()
        }

        /**
         * Returns the source's isStarted right after start. The PCM debug writer is made up front,
         * and the Opus one only once the source reports an Opus format.
         */
        fun audioStart(): Boolean {
            val pcmDebugFileWriter = AiChatAudioDebugFileWriter.create(
                context,
                AiChatAudioSource.STARBURST,
                AiChatDebugAudioFormat.PCM,
            )
            var opusDebugFileWriter: AiChatAudioDebugFileWriter? = null

            audioSource.start(true, null, object : AiAudioSource.SourceHandler {
                override fun onFormat(format: AiAudioFormat) {
                    if (format.isOpus) {
                        opusDebugFileWriter = AiChatAudioDebugFileWriter.create(
                            context,
                            AiChatAudioSource.STARBURST,
                            AiChatDebugAudioFormat.OPUS,
                        )
                    }
                }

                override fun onRawData(data: ByteArray) {
                    // compareAndSet makes the first-raw log happen once per session, even across
                    // threads.
                    val firstRawData = firstRawDataLogged.compareAndSet(false, true)
                    val now = if (firstRawData) SystemClock.elapsedRealtime() else 0L
                    if (firstRawData) {
                        firstRawDataAt = now
                    }
                    opusDebugFileWriter?.write(data)
                    if (firstRawData) {
                        Timber.tag("AIChatStartup")
                            .i(
                                "startupId=${startupTrace.startupId} stage=audio_source_first_raw result=success " +
                                    "bytes=${data.size} nativeElapsedMs=${now - startupTrace.startedAt}",
                            )
                    }
                }

                override fun onData(data: ByteArray) {
                    // While a text request has paused the upstream, frames are not recorded,
                    // debug-written or passed to VAD.
                    if (upstreamPaused.get()) return
                    val firstPcm = firstPcmLogged.compareAndSet(false, true)
                    val now = if (firstPcm) SystemClock.elapsedRealtime() else 0L
                    pcmDebugFileWriter?.write(data)
                    recorder.fireAudioData(data)
                    if (firstPcm) {
                        // Example: first raw data at 1000 ms and first PCM at 1040 ms log
                        // firstRawToPcmMs=40. With no raw data seen, the value logged is -1.
                        val rawToPcmMs = firstRawDataAt?.let { now - it }
                        Timber.tag("AIChatStartup")
                            .i(
                                "startupId=${startupTrace.startupId} stage=pcm_first_frame result=success bytes=${data.size} " +
                                    "firstRawToPcmMs=${rawToPcmMs ?: -1} nativeElapsedMs=${now - startupTrace.startedAt}",
                            )
                    }
                    // Local VAD runs only when no photo is awaited. With vadEnabled false, it runs
                    // only while the TTS player is not started.
                    if (!isPhotoReceiving) {
                        if (vadEnabled) {
                            // 本地VAD开启，转给本地处理
                            vadChange(data)
                        } else {
                            // 本地VAD关闭下，仅在未播放时处理
                            if (!player.isStarted) {
                                vadChange(data)
                            }
                        }
                    }
                }

                override fun onFile(file: File) {
                }

                override fun onStop(throwable: Throwable?) {
                    pcmDebugFileWriter?.close()
                    opusDebugFileWriter?.close()
                    // Writers are closed on every stop. Only a stop with an error invalidates the
                    // session and errors the stream.
                    if (throwable != null) {
                        invalidate()
                        emitter.tryOnError(AiOperationException(cause = throwable))
                    }
                }
            })

            return audioSource.isStarted()
        }

        fun audioStop(throwable: Throwable? = null) {
            // Clears the pause, so a later start is not muted by a pause left from an earlier text
            // request.
            upstreamPaused.set(false)
            audioSource.stop(throwable)
        }

        fun pauseUpstream() {
            upstreamPaused.set(true)
        }

        fun audioStartOrResume(): Boolean {
            // A running source is resumed by clearing the pause; only a stopped one is started
            // again.
            if (audioSource.isStarted()) {
                upstreamPaused.set(false)
                Timber.tag("AIChatStartup")
                    .i(
                        "startupId=${startupTrace.startupId} stage=audio_source_resume result=success nativeElapsedMs=${SystemClock.elapsedRealtime() - startupTrace.startedAt}",
                    )
                return true
            }
            return audioStart()
        }

        fun photoStart() {
            if (photoSource == null) {
                Timber.tag(TAG).w("no photo source")
                return
            }
            // Set before start so that VAD stops at once; onPhoto clears it.
            isPhotoReceiving = true
            photoSource.start(object : AiPhotoSource.SourceHandler {
                override fun onPhoto(file: File?, bytes: ByteArray?) {
                    isPhotoReceiving = false
                    // With no stored photo intent, the photo is neither emitted nor recognized.
                    val photoIntent = intentPhotoUnderstand ?: return
                    // A null file still emits OnPhoto, with a null path, but no image recognition
                    // is requested.
                    if (file == null) {
                        emitter.onNext(AiChatResult.OnPhoto(requestId = photoIntent.requestId, filePath = null))
                        return
                    }
                    emitter.onNext(AiChatResult.OnPhoto(requestId = photoIntent.requestId, filePath = file.absolutePath))
                    // 请求图片理解
                    manager.recognizeImageByText(photoIntent.query ?: "", bytes!!, false)
                }
            })
        }

        fun photoStop() {
            val source = photoSource ?: return
            isPhotoReceiving = false
            // Clears the photo flag, then stops the source with a RuntimeException carrying a
            // message.
            source.stop(RuntimeException("End photo receive"))
        }

        fun vadChange(data: ByteArray) {
            // Behavior follows the recorder's activation mode. VAD start-end mode feeds chatVad,
            // manual-button mode activates once per session, and any other mode does nothing.
            val voiceActivationMode = recorder.voiceActivationMode
            if (voiceActivationMode == VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) {
                try {
                    chatVad.accept(data) { activated ->
                        recorder.vadStateChange(activated)
                        Timber.tag(TAG).i("vad %d", if (activated) 1 else 0)
                    }
                } catch (e: Throwable) {
                    // A VAD exception invalidates the session and errors the stream.
                    invalidate()
                    emitter.tryOnError(AiOperationException(cause = e))
                }
            } else if (voiceActivationMode == VoiceActivationMode.TYPE_MANUAL_BUTTON_ONLY) {
                // 手动模式下只激活一次
                if (!isVadStarted) {
                    recorder.vadStateChange(true)
                    isVadStarted = true
                    Timber.tag(TAG).i("vad 2")
                }
            }
        }
    }

}

/**
 * Trims the SDK intent and renames "location_required" to "location.query". Other names pass
 * through trimmed, so " photo.understand " becomes "photo.understand".
 */
internal fun normalizeStarBurstIntent(intent: String): String {
    val trimmed = intent.trim()
    return if (trimmed == "location_required") "location.query" else trimmed
}

/** Submits trimmed, non-blank text; returns false when it is blank or the request throws. */
internal fun submitStarBurstText(
    text: String,
    requestByText: (String) -> Unit,
): Boolean {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return false
    // runCatching catches any Throwable from requestByText, so an Error also yields false.
    return runCatching { requestByText(trimmed) }.isSuccess
}
