/*
 * Runs one hands-free voice chat session that repeatedly listens, asks a language model and speaks
 * the answer, reporting each step to an RxJava emitter. Microphone data from the audio source goes
 * into an ASR session. A final sentence starts a turn in the coordinator and is sent to the
 * domestic or overseas chat endpoint. An ended, non-blank answer is synthesized by `kit.text.tts`
 * and streamed into the player, and completed playback reopens listening. Fields shared by
 * callbacks (engine session, turn resources, LLM timeout) are changed only under `lock`, and
 * `terminated` lets exactly one of `completeSession`, `failSession` or `cancel` run `cleanup`.
 */
package com.pritezo.aikit.mltcloud.internal

import android.content.Context

import com.daltenix.tts.CtHelper
import com.daltenix.ctc.base.ChatBodyRequest
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.model.AiTtsResult
import com.pritezo.aikit.player.AiChatTtsPlayer
import com.pritezo.aikit.player.TtsAudioPlayer

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * The emitter receives OnChat, OnText and OnTtsPlayComplete, and then either onComplete or an
 * error. When `ttsPlayer` is null, the player comes from
 * `TtsAudioPlayer.getTtsChatPlayer(context)`.
 */
internal class MltChatSession(
    context: Context,
    private val kit: MltCloudKit,
    private val audioSource: AiAudioSource,
    private val locale: String,
    private val isSupportEcho: Boolean,
    private val emitter: ObservableEmitter<AiChatResult>,
    private val engine: MltAsrEngine,
    ttsPlayer: AiChatTtsPlayer? = null,
) {
    /**
     * Guards `engineSession`, `turnResources`, `resourceTurn`, `llmTimeout` and coordinator
     * transitions. Callbacks reach them from the ASR engine, network callbacks, the player and
     * computation-scheduler timers.
     */
    private val lock = Any()
    /**
     * Flipped once by compareAndSet. Every callback checks it first, so events that arrive after
     * teardown are ignored.
     */
    private val terminated = AtomicBoolean(false)
    /**
     * Holds the chat state and hands out listening tokens and turns. Callbacks pass their captured
     * token or turn back in, so events from an earlier phase are rejected.
     */
    private val coordinator = MltChatTurnCoordinator()
    /**
     * `startIfActive` runs the start block only while its predicate holds and returns whether
     * playback started.
     */
    private val playerLifecycle = MltChatPlayerLifecycle()
    /**
     * Conversation history. Its snapshot goes into overseas requests, and `cleanup` clears it.
     */
    private val chatContext = MltChatContext()
    private val idleTimer = MltChatIdleTimer()
    /**
     * Delays the return to listening after playback when echo cancellation is off. It is cancelled
     * on turn abort and on cleanup.
     */
    private val playbackResumeDelay = MltChatPlaybackResumeDelay { AndroidSchedulers.mainThread() }
    private val player: AiChatTtsPlayer = ttsPlayer ?: TtsAudioPlayer.getTtsChatPlayer(context)

    /**
     * Non-null only while an ASR session is open. `startListening` requires it to be null.
     */
    private var engineSession: MltAsrSession? = null
    /**
     * Disposables owned by the current turn: the LLM timeout, the TTS subscription and the TTS
     * timeout. They are disposed together by `clearTurnResourcesLocked`.
     */
    private var turnResources: CompositeDisposable? = null
    /**
     * The turn that owns `turnResources`. A disposable offered for any other turn is disposed
     * instead of stored.
     */
    private var resourceTurn: MltChatTurn? = null
    /**
     * Kept apart from the composite so that only this timer can be removed once the answer ends.
     */
    private var llmTimeout: Disposable? = null

    private val isDomestic = kit.isDomestic
    /**
     * Chosen once from the region flag and locale, and reused for every listening phase.
     */
    private val useDomesticAsr = shouldUseDomesticStreamAsr(kit.isDomestic, locale)

    /**
     * Computed under the lock so that emitting and the follow-up actions (playing or relistening)
     * run outside it.
     */
    private data class LlmDecision(
        val update: MltChatUpdate,
        val answerToPlay: String? = null,
        val resumeListening: Boolean = false,
    )

    init {
        player.setIsSupportEcho(isSupportEcho)
    }

    /**
     * Must be called once before audio flows. OnChat is emitted first; if the subscriber disposed
     * during that call, the session is cancelled.
     */
    fun start() {
        if (terminated.get()) return
        emitter.onNext(AiChatResult.OnChat)
        if (emitter.isDisposed) {
            cancel()
            return
        }

        playerLifecycle.stop {
            player.setListener(null)
            stopPlayerSafely("player-reset")
        }
        // The ASR session is opened before the audio source so that the first chunks already have
        // a session to receive them.
        startListening()
        // `startListening` may have failed the session. In that case the audio source is never
        // started.
        if (terminated.get()) return

        try {
            // Only `onData` and `onStop` drive the session; file, format and raw-data callbacks
            // are ignored.
            audioSource.start(false, null, object : AiAudioSource.SourceHandler {
                override fun onData(data: ByteArray) = this@MltChatSession.onAudioData(data)

                override fun onStop(throwable: Throwable?) = this@MltChatSession.onSourceStopped(throwable)

                override fun onFile(file: File) {
                }

                override fun onFormat(format: AiAudioFormat) {
                }

                override fun onRawData(data: ByteArray) {
                }
            })
        } catch (t: Throwable) {
            failSession("MltCloud 对话音频源启动失败", "source-start", t)
        }
    }

    /**
     * Opens an ASR session only in the LISTENING state with a current token. The token is captured
     * in the callbacks so that results from a stopped session cannot start a turn. The `check`
     * throws if a previous session is still open, and the catch turns that into a session failure.
     */
    private fun startListening() {
        if (terminated.get()) return
        try {
            synchronized(lock) {
                if (terminated.get() || coordinator.state != MltChatState.LISTENING) return
                val listeningToken = coordinator.currentListeningToken() ?: return
                check(engineSession == null) { "MltCloud 对话 ASR 会话未停止" }
                engineSession = engine.start(
                    useDomesticAsr,
                    locale,
                    { _, event -> onAsrEvent(listeningToken, event) },
                    { onAsrClosed() },
                    { _, throwable ->
                        failSession("MltCloud 对话识别后台命令失败", "asr-command", throwable)
                    },
                )
                // Restarted with every listening phase. When it fires, the same token decides
                // whether the timeout still applies.
                idleTimer.restart { onIdleTimeout(listeningToken) }
            }
        } catch (t: Throwable) {
            failSession("MltCloud 对话识别启动失败", "asr-start", t)
        }
    }

    /**
     * Audio is silently dropped while thinking or speaking, or while no session is open. The
     * `return` inside `synchronized` leaves the whole method. A `write` that returns false makes
     * the `check` throw, which fails the session.
     */
    private fun onAudioData(data: ByteArray) {
        if (terminated.get()) return
        try {
            val accepted = synchronized(lock) {
                if (terminated.get() || coordinator.state != MltChatState.LISTENING) return
                if (coordinator.currentListeningToken() == null) return
                engineSession?.write(data, false) ?: return
            }
            check(accepted) { "MltCloud 对话 ASR 写入被拒绝" }
        } catch (t: Throwable) {
            failSession("MltCloud 对话音频写入失败", "asr-write", t)
        }
    }

    /**
     * A stop with an error fails the session. A normal stop ends the whole session with
     * onComplete, after a final empty chunk flushes ASR if it was still listening.
     */
    private fun onSourceStopped(throwable: Throwable?) {
        if (terminated.get()) return
        if (throwable != null) {
            failSession("MltCloud 对话音频源异常停止", "source-stop", throwable)
            return
        }
        try {
            // Flush the ASR session with a final empty chunk when still listening.
            val accepted = synchronized(lock) {
                if (coordinator.state != MltChatState.LISTENING) return@synchronized true
                if (coordinator.currentListeningToken() == null) return@synchronized true
                engineSession?.write(ByteArray(0), true) ?: true
            }
            check(accepted) { "MltCloud 对话 ASR 收尾写入被拒绝" }
        } catch (t: Throwable) {
            failSession("MltCloud 对话音频收尾失败", "asr-finish", t)
            return
        }
        completeSession()
    }

    /**
     * Partial results, no-match and session-stop events are ignored. Only SentenceFinal and
     * certain failures have an effect.
     */
    private fun onAsrEvent(listeningToken: MltChatListeningToken, event: MltAsrEvent) {
        if (terminated.get()) return
        when (event) {
            is MltAsrEvent.Partial, MltAsrEvent.NoMatch, MltAsrEvent.SessionStopped -> Unit
            is MltAsrEvent.SentenceFinal -> onAsrFinal(listeningToken, event.text)
            is MltAsrEvent.Failure -> {
                Timber.tag(TAG).w("asr: 回调失败 code=%d", event.code)
                // Failures are only logged for domestic ASR or for an overseas message that
                // `isOverseasAsrSessionEnd` accepts; any other failure ends the session.
                if (useDomesticAsr || isOverseasAsrSessionEnd(event.msg)) {
                    return
                }
                failSession("MltCloud 对话识别失败", "asr-callback", IllegalStateException(event.msg))
            }
            else -> Unit
        }
    }

    /**
     * Blank finals are dropped. `startTurn` returns null for a stale token, and the text is then
     * discarded. Otherwise, under the lock, the idle timer is cleared and the ASR session is
     * stopped, so audio is ignored until listening resumes. A fresh resource container owned by
     * the new turn is also created.
     */
    private fun onAsrFinal(listeningToken: MltChatListeningToken, text: String) {
        if (text.isBlank() || terminated.get()) return
        val turn = synchronized(lock) {
            if (terminated.get()) return
            val startedTurn = coordinator.startTurn(listeningToken) ?: return
            idleTimer.clear()
            stopEngineLocked()
            clearTurnResourcesLocked()
            resourceTurn = startedTurn
            turnResources = CompositeDisposable()
            startedTurn
        }
        if (emitter.isDisposed) return

        emitter.onNext(AiChatResult.OnText(turn.dialogId, true, text, true))
        chatContext.onUserAsk(text)
        requestLlm(turn, text)
    }

    /**
     * Only a close while still listening with a live session counts as a failure.
     * `stopEngineLocked` nulls `engineSession` before stopping, so closes caused by this class are
     * ignored.
     */
    private fun onAsrClosed() {
        if (terminated.get()) return
        val shouldFail = synchronized(lock) {
            coordinator.state == MltChatState.LISTENING && engineSession != null
        }
        if (shouldFail) {
            failSession(
                "MltCloud 对话识别意外关闭",
                "asr-close",
                IllegalStateException("ASR closed"),
            )
        }
    }

    /**
     * The timeout is armed before the request, so a request that never calls back still ends the
     * turn. A random `qid` tags the request and is given to the parser to classify the reply.
     * Every callback rechecks that the turn is still thinking.
     */
    private fun requestLlm(turn: MltChatTurn, prompt: String) {
        if (!coordinator.isThinking(turn) || terminated.get()) return
        scheduleLlmTimeout(turn)
        val qid = UUID.randomUUID().toString()
        try {
            if (isDomestic) {
                // The domestic callback has only `onSuccess`, so a failure there is caught only by
                // the LLM timeout or a synchronous throw.
                CtHelper.get().chatWithBodyV2(
                    ChatBodyRequest(
                        prompt,
                        kit.getChatModelType(),
                        qid,
                        qid,
                        true,
                        null,
                        false,
                        null,
                        true,
                    ),
                    object : ISimpleCallback {
                        override fun onSuccess(data: String) {
                            if (!coordinator.isThinking(turn) || terminated.get()) return
                            routeMltChatParseResult(
                                MltChatResultParser.classifyDomestic(data, qid),
                                { event -> onLlmEvent(turn, event) },
                                { onInvalidLlmResponse(turn) },
                            )
                        }
                    },
                )
            } else {
                val overseas = createOverseasChatRequest(
                    qid,
                    prompt,
                    OVERSEAS_MAX_TOKENS,
                    chatContext.snapshot(),
                )
                CtHelper.get().chatWithBodyOverseasNew(
                    NetChatBody(qid, 1, overseas),
                    object : IResultCallback {
                        override fun onSuccess(result: String?) {
                            if (!coordinator.isThinking(turn) || terminated.get()) return
                            // A null overseas result is routed as Invalid, which aborts the turn.
                            val parsedResult = result?.let {
                                MltChatResultParser.classifyOverseas(it, qid)
                            } ?: MltChatParseResult.Invalid
                            routeMltChatParseResult(
                                parsedResult,
                                { event -> onLlmEvent(turn, event) },
                                { onInvalidLlmResponse(turn) },
                            )
                        }

                        // A reported failure aborts this turn and returns to listening without
                        // ending the session.
                        override fun onFail(code: Int?, error: String?) {
                            if (!coordinator.isThinking(turn) || terminated.get()) return
                            Timber.tag(TAG).w("llm: 回调失败 code=%s", code)
                            failTurnAndResume(turn)
                        }
                    },
                )
            }
        } catch (t: Throwable) {
            // A synchronous throw from `CtHelper` aborts the turn only if it is still thinking.
            if (coordinator.isThinking(turn) && !terminated.get()) {
                Timber.tag(TAG).w("llm: 调用失败 type=%s", t.errorType())
                failTurnAndResume(turn)
            }
        }
    }

    /**
     * The timer is created outside the lock. It is then disposed at once if the turn was aborted
     * or replaced meanwhile. Otherwise it is stored in both `llmTimeout` and the turn container,
     * so it can be cancelled alone when the answer ends or together with the turn. After 60 s it
     * aborts the turn if the turn is still thinking.
     */
    private fun scheduleLlmTimeout(turn: MltChatTurn) {
        val timeout = Completable
            .timer(LLM_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.computation())
            .subscribe {
                if (coordinator.isThinking(turn) && !terminated.get()) {
                    Timber.tag(TAG).w("llm: 单轮超时")
                    failTurnAndResume(turn)
                }
            }
        synchronized(lock) {
            if (resourceTurn != turn || !coordinator.isThinking(turn) || terminated.get()) {
                timeout.dispose()
                return
            }
            llmTimeout = timeout
            turnResources?.add(timeout)
        }
    }

    internal fun onInvalidLlmResponse(turn: MltChatTurn) {
        if (!coordinator.isThinking(turn) || terminated.get()) return
        Timber.tag(TAG).w("llm: 响应格式无效")
        failTurnAndResume(turn)
    }

    /**
     * `acceptLlmEvent` returns null for events it rejects, and nothing is emitted then. A
     * non-ended update only emits partial text. An ended update cancels the LLM timeout. If its
     * text is blank, the turn is aborted and listening restarts. Otherwise `beginSpeaking` must
     * succeed before the answer is stored in history and played.
     */
    internal fun onLlmEvent(turn: MltChatTurn, event: MltChatEvent) {
        val decision = synchronized(lock) {
            if (terminated.get()) return
            val update = coordinator.acceptLlmEvent(turn, event, isDomestic) ?: return
            if (!update.ended) {
                return@synchronized LlmDecision(update = update)
            }
            clearLlmTimeoutLocked()
            if (update.text.isBlank()) {
                coordinator.abortTurn(turn)
                clearTurnResourcesLocked()
                return@synchronized LlmDecision(update = update, resumeListening = true)
            }
            // A refused speaking transition leaves the method without emitting the final text.
            if (!coordinator.beginSpeaking(turn)) return
            LlmDecision(update = update, answerToPlay = update.text)
        }

        if (emitter.isDisposed) return
        emitter.onNext(
            AiChatResult.OnText(turn.dialogId, false, decision.update.text, decision.update.ended),
        )
        when {
            decision.answerToPlay != null -> {
                chatContext.onAssistantAnswer(decision.answerToPlay)
                playAnswer(turn, decision.answerToPlay)
            }
            decision.resumeListening -> {
                Timber.tag(TAG).w("llm: 终结回答为空")
                startListening()
            }
        }
    }

    /**
     * The player is stopped and restarted with a fresh listener only while this turn is still
     * speaking. TTS chunks stream into the player, and an error aborts the turn. On completion the
     * stream end is signalled to the player. The subscription is disposed at once if the turn no
     * longer owns the resource container.
     */
    private fun playAnswer(turn: MltChatTurn, answer: String) {
        if (!coordinator.isSpeaking(turn) || terminated.get()) return
        try {
            val listener = object : AiChatTtsPlayer.Listener {
                override fun onPlaybackComplete() {
                    this@MltChatSession.onPlaybackComplete(turn)
                }
            }
            if (!playerLifecycle.startIfActive(
                    { coordinator.isSpeaking(turn) && !terminated.get() },
                    {
                        player.setListener(null)
                        player.stop()
                        player.setListener(listener)
                        player.start()
                    },
                )
            ) {
                return
            }

            scheduleTtsTimeout(turn)
            val subscription = kit.text.tts(answer, locale, null).subscribe(
                { chunk: AiTtsResult -> onTtsChunk(turn, chunk.bytes) },
                { throwable ->
                    if (coordinator.isSpeaking(turn) && !terminated.get()) {
                        Timber.tag(TAG).w("tts: 合成失败 type=%s", throwable.errorType())
                        failTurnAndResume(turn)
                    }
                },
                { onTtsFinished(turn) },
            )
            addTurnResource(turn, subscription)
        } catch (t: Throwable) {
            if (coordinator.isSpeaking(turn) && !terminated.get()) {
                Timber.tag(TAG).w("tts: 播放启动失败 type=%s", t.errorType())
                failTurnAndResume(turn)
            }
        }
    }

    /**
     * Covers both synthesis and playback. The timer stays in the turn container until
     * `onPlaybackComplete` or an abort disposes it, so a player that never reports completion ends
     * the turn after 60 s.
     */
    private fun scheduleTtsTimeout(turn: MltChatTurn) {
        val timeout = Completable
            .timer(TTS_PLAYBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.computation())
            .subscribe {
                if (coordinator.isSpeaking(turn) && !terminated.get()) {
                    Timber.tag(TAG).w("tts: 单轮超时")
                    failTurnAndResume(turn)
                }
            }
        addTurnResource(turn, timeout)
    }

    private fun onTtsChunk(turn: MltChatTurn, bytes: ByteArray) {
        if (!coordinator.isSpeaking(turn) || terminated.get()) return
        try {
            player.sendData(bytes)
        } catch (t: Throwable) {
            Timber.tag(TAG).w("tts: 写入播放器失败 type=%s", t.errorType())
            failTurnAndResume(turn)
        }
    }

    /**
     * Marks the end of the data only; the turn finishes when the player listener reports
     * completion.
     */
    private fun onTtsFinished(turn: MltChatTurn) {
        if (!coordinator.isSpeaking(turn) || terminated.get()) return
        try {
            player.sendFinish()
        } catch (t: Throwable) {
            Timber.tag(TAG).w("tts: 结束播放器失败 type=%s", t.errorType())
            failTurnAndResume(turn)
        }
    }

    /**
     * `claimPlaybackComplete` accepts each turn's completion only once and only for the current
     * turn. The turn's timers are disposed and the listener is detached before OnTtsPlayComplete
     * is emitted. The resume step runs only if the session is neither terminated nor disposed.
     */
    private fun onPlaybackComplete(turn: MltChatTurn) {
        val completeTurn = synchronized(lock) {
            if (terminated.get() || !coordinator.claimPlaybackComplete(turn)) return
            clearTurnResourcesLocked()
            player.setListener(null)
            true
        }
        if (!completeTurn || emitter.isDisposed) return
        emitPlaybackCompleteAndScheduleResumeIfActive(
            { emitter.onNext(AiChatResult.OnTtsPlayComplete) },
            { terminated.get() || emitter.isDisposed },
            {
                // Without echo cancellation, wait before listening again so playback is not captured.
                if (isSupportEcho) {
                    resumeListeningAfterPlayback(turn)
                } else {
                    playbackResumeDelay.schedule(turn, ::resumeListeningAfterPlayback)
                }
            },
        )
    }

    /**
     * The coordinator switches back to listening only for this turn, and `startListening` then
     * issues a new token and ASR session.
     */
    internal fun resumeListeningAfterPlayback(turn: MltChatTurn) {
        val shouldResume = synchronized(lock) {
            !terminated.get() && coordinator.resumeListeningAfterPlayback(turn)
        }
        if (shouldResume) startListening()
    }

    /**
     * The shared recovery path for LLM failures, invalid replies, timeouts and TTS errors.
     * `abortTurn` returns false for a turn already finished or replaced, so repeated failures act
     * once. A pending delayed resume is cancelled, so that it cannot open a second listening
     * phase.
     */
    private fun failTurnAndResume(turn: MltChatTurn) {
        val shouldResume = synchronized(lock) {
            if (terminated.get() || !coordinator.abortTurn(turn)) return
            clearTurnResourcesLocked()
            player.setListener(null)
            true
        }
        if (!shouldResume) return
        playbackResumeDelay.cancel()
        playerLifecycle.stop { stopPlayerSafely("player-abort") }
        startListening()
    }

    private fun addTurnResource(turn: MltChatTurn, disposable: Disposable) {
        val added = synchronized(lock) {
            // A null container makes `add` yield null rather than true, so the disposable is
            // disposed.
            resourceTurn == turn && !terminated.get() && turnResources?.add(disposable) == true
        }
        if (!added) disposable.dispose()
    }

    private fun clearLlmTimeoutLocked() {
        // In RxJava, `CompositeDisposable.remove` also disposes the removed item, so this cancels
        // the timer.
        llmTimeout?.let { turnResources?.remove(it) }
        llmTimeout = null
    }

    private fun clearTurnResourcesLocked() {
        // No separate dispose is needed here, because the timer is a member of the composite
        // disposed on the next line.
        llmTimeout = null
        turnResources?.dispose()
        turnResources = null
        resourceTurn = null
    }

    private fun stopEngineLocked(): MltAsrSession? {
        val session = engineSession
        // Nulled before `stop()` so that `onAsrClosed`, triggered by this stop, sees no session
        // and does not fail.
        engineSession = null
        session?.stop()
        return session
    }

    /**
     * `claimIdleTimeout` accepts only the current listening token. A timeout from an earlier phase
     * does nothing, and an accepted one ends the session normally.
     */
    private fun onIdleTimeout(listeningToken: MltChatListeningToken) {
        if (terminated.get()) return
        val shouldComplete = synchronized(lock) {
            !terminated.get() && coordinator.claimIdleTimeout(listeningToken)
        }
        if (shouldComplete) {
            Timber.tag(TAG).i("idle: 超时结束对话")
            completeSession()
        }
    }

    private fun completeSession() {
        // Only the first of `completeSession`, `failSession` or `cancel` proceeds; later calls
        // return at once.
        if (!terminated.compareAndSet(false, true)) return
        cleanup()
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    private fun failSession(
        message: String,
        operation: String,
        throwable: Throwable,
    ) {
        if (!terminated.compareAndSet(false, true)) return
        // Only the operation name and error type are logged, not the message.
        Timber.tag(TAG).w("%s: 会话失败 type=%s", operation, throwable.errorType())
        cleanup()
        if (!emitter.isDisposed) {
            // `tryOnError` does not route the error to the RxJava global handler when the emitter
            // is already disposed.
            emitter.tryOnError(safeAiOperationException(message, throwable))
        }
    }

    /**
     * Tears down without emitting anything.
     */
    fun cancel() {
        if (terminated.compareAndSet(false, true)) {
            cleanup()
        }
    }

    /**
     * A pending delayed resume is cancelled first. Turn resources and the idle timer are cleared
     * under the lock. The ASR session is taken under the lock but stopped outside it. Player and
     * audio-source stop failures are only logged, so cleanup always reaches the history clear.
     */
    private fun cleanup() {
        playbackResumeDelay.cancel()
        val engineToStop = synchronized(lock) {
            idleTimer.clear()
            clearTurnResourcesLocked()
            val current = engineSession
            engineSession = null
            current
        }
        engineToStop?.stop()
        playerLifecycle.stop {
            player.setListener(null)
            stopPlayerSafely("player-cleanup")
        }

        runCatching { audioSource.stop() }
            .onFailure { throwable ->
                Timber.tag(TAG)
                    .w("source-cleanup: 清理失败 type=%s", throwable.errorType())
            }
        chatContext.clear()
    }

    private fun stopPlayerSafely(operation: String) {
        runCatching { player.stop() }
            .onFailure { throwable ->
                Timber.tag(TAG)
                    .w("%s: 清理失败 type=%s", operation, throwable.errorType())
            }
    }

    private companion object {
        private const val TAG = "Mlt#Chat"
        /**
         * Both turn timeouts are 60 seconds on the computation scheduler. `OVERSEAS_MAX_TOKENS`
         * goes only into overseas chat requests.
         */
        private const val LLM_TIMEOUT_SECONDS = 60L
        private const val TTS_PLAYBACK_TIMEOUT_SECONDS = 60L
        private const val OVERSEAS_MAX_TOKENS = 4096
    }
}
