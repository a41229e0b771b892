/*
 * Connects one audio source to a cloud speech recognizer for a single stream and turns recognizer
 * events into AiAsrResult emissions on an Rx emitter. start wires up the network watcher, then
 * either a recording controller or an engine session, then the audio source. PCM chunks pass
 * through writeAudio. onAsrEvent assigns sentence indices and, when a translation locale is set,
 * queues translation and optional TTS for each sentence on a serial queue. A completion tracker
 * decides when the stream closes, helped by tail, settle and readiness timers. cancel, complete
 * and fail each flip terminated with compareAndSet, so cleanup runs once, and most callbacks check
 * terminated first so late events are dropped.
 */
package com.pritezo.aikit.mltcloud.internal

import android.content.Context
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiAudioSourceFile
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiTtsResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

/**
 * Holds one stream. The emitter receives results, then onComplete through complete or an error
 * through fail; cancel ends the stream through cleanup alone and sends no terminal signal.
 */
internal class MltStreamAsrSession(
    context: Context,
    private val kit: MltCloudKit,
    private val source: AiAudioSource,
    private val params: AiAsrParams,
    private val emitter: ObservableEmitter<AiAsrResult>,
    private val engine: MltAsrEngine,
) {

    private val disposables = CompositeDisposable()
    /**
     * Taken from the shared counter and used only in log lines to tell concurrent streams apart.
     */
    private val streamId = STREAM_SEQUENCE.incrementAndGet()

    /**
     * Partials report the current value and a final takes it with getAndIncrement. Partials at 0,
     * then a final at 0, mean that later partials report 1. A recording interruption also bumps
     * it, so text after a network gap starts a new sentence.
     */
    private val sentenceIndex = AtomicInteger(0)
    private val terminated = AtomicBoolean(false)
    /**
     * Set by the first chunk whose level crosses the kit threshold. It then picks the shorter or
     * longer tail timeout when the source stops.
     */
    private val effectiveSpeechSeen = AtomicBoolean(false)

    private val stats = MltAsrStreamStats()
    /**
     * Network loss is only counted in stats. Connectivity changes reach the recording controller
     * only while the source is running.
     */
    private val networkWatcher = MltAsrNetworkWatcher(
        context,
        onLost = { stats.recordNetworkLost() },
        onChanged = { connected ->
            if (source.isStarted()) {
                recordingAsr?.networkChanged(connected)
            }
        },
    )

    /**
     * File sources always use the overseas backend. Live sources use the domestic one only when
     * shouldUseDomesticStreamAsr accepts the kit region and locale.
     */
    private val useDomesticAsr = source !is AiAudioSourceFile &&
        shouldUseDomesticStreamAsr(kit.isDomestic, params.originalLocale)
    private val awaitOverseasFinal = shouldAwaitOverseasFinal(useDomesticAsr, params)

    @Volatile
    private var engineSession: MltAsrSession? = null

    /**
     * The recording mode applies only to manual-stop, file-saving, untranslated streams. In that
     * mode the controller owns the engine session and the final completion, and engineSession
     * stays null.
     */
    private val recordingAsr = if (
        !params.autoStop &&
        params.originalFileRequired &&
        params.translateLocale == null
    ) {
        MltRecordingAsrController(
            engine = engine,
            isDomestic = useDomesticAsr,
            locale = params.originalLocale,
            onEvent = ::onAsrEvent,
            onInterrupted = {
                sentenceIndex.incrementAndGet()
                Timber.tag("Mlt#Asr").w(
                    "streamId=%d stream: 网络识音中断，继续本地录音",
                    streamId,
                )
            },
            onComplete = ::complete,
        )
    } else {
        null
    }

    /**
     * Runs each sentence's post-processing one at a time so translated output keeps sentence
     * order. Queue failures are only logged. The init block adds it to disposables so cleanup
     * disposes it.
     */
    private val postProcessingQueue = MltSerialCompletableQueue { throwable ->
        Timber.tag("Mlt#Asr").w(
            "streamId=%d post: 串行队列失败 type=%s",
            streamId,
            throwableType(throwable),
        )
    }
    /**
     * A final is required before close only with autoStop plus translation or an overseas final
     * wait. For example, autoStop=true, translateLocale=null and awaitOverseasFinal=false give
     * false. The settle callback is wired only when awaitOverseasFinal is true.
     */
    private val completion = MltStreamAsrCompletion(
        autoStop = params.autoStop,
        requireFinalBeforeClose = params.autoStop && (params.translateLocale != null || awaitOverseasFinal),
        onTailSettle = if (awaitOverseasFinal) ::scheduleTailSettle else null,
        onComplete = ::complete,
    )

    @Volatile
    private var tailSettle: Disposable? = null

    init {
        disposables.add(postProcessingQueue)
    }

    fun start() {
        if (terminated.get()) return
        try {
            Timber.tag("Mlt#Asr").i(
                "streamId=%d stream: 启动 source=%s target=%s backend=%s translateTts=%s",
                streamId,
                params.originalLocale,
                params.translateLocale ?: "none",
                if (useDomesticAsr) "domestic" else "overseas",
                params.translateTtsRequired,
            )
            // In the engine path the watcher starts before the session exists. In the recording
            // path it starts only after source.start.
            if (recordingAsr == null) {
                networkWatcher.start()
            }
            if (recordingAsr != null) {
                recordingAsr.start()
            } else {
                // The error callback fails the whole stream. Ready, close and event callbacks feed
                // the readiness watchdog and the completion tracker.
                val startedSession = engine.start(
                    isDomestic = useDomesticAsr,
                    locale = params.originalLocale,
                    onEvent = ::onAsrEvent,
                    onClose = completion::onClose,
                    onError = { _, throwable -> fail("MltCloud 实时识别后台命令失败", throwable) },
                    onReady = { onAsrReady() },
                )
                // Stored before the watchdog is armed, because the watchdog restarts the
                // connection through this field.
                engineSession = startedSession
                scheduleReadyWatchdog()
                // cancel or fail may have run during engine.start, before the field was set, so
                // their cleanup could not stop this session. It is stopped here instead.
                if (terminated.get()) {
                    startedSession.stop()
                    return
                }
            }
            if (terminated.get()) return
            source.start(
                saveFile = params.originalFileRequired,
                filePath = params.originalFilePath,
                handler = object : AiAudioSource.SourceHandler {
                    override fun onFormat(format: AiAudioFormat) {}

                    override fun onData(data: ByteArray) {
                        if (terminated.get()) return
                        try {
                            // Levels are measured only until the first speech chunk, since the
                            // flag never goes back to false.
                            if (
                                !effectiveSpeechSeen.get() &&
                                containsEffectivePcmSpeech(
                                    pcm = data,
                                    thresholdDbfs = kit.speechActivityThresholdDbfs,
                                )
                            ) {
                                effectiveSpeechSeen.set(true)
                            }
                            // Any write failure, including the check in writeAudio, ends the
                            // stream through fail.
                            writeAudio(data, false)
                        } catch (throwable: Throwable) {
                            fail("MltCloud 实时音频写入失败", throwable)
                        }
                    }

                    override fun onRawData(data: ByteArray) {}

                    override fun onFile(file: File) {
                        if (!terminated.get() && params.originalFileRequired) {
                            emitter.onNext(AiAsrResult.OriginalFile(file.absolutePath))
                        }
                    }

                    // A source error ends the stream only for the domestic backend or autoStop.
                    // Otherwise it is treated as a normal stop, and the tail handling below still
                    // runs.
                    override fun onStop(throwable: Throwable?) {
                        if (terminated.get()) return
                        if (throwable != null && (useDomesticAsr || params.autoStop)) {
                            fail("MltCloud 音频源异常停止", throwable)
                            return
                        }
                        try {
                            if (recordingAsr != null) {
                                networkWatcher.stop()
                                // isTranslation is false because this mode exists only when
                                // translateLocale is null.
                                recordingAsr.finish(
                                    selectStreamTailTimeoutSeconds(
                                        isDomestic = useDomesticAsr,
                                        isTranslation = false,
                                        hasEffectiveSpeech = effectiveSpeechSeen.get(),
                                        overseasFinalTimeoutSeconds = kit.overseasAsrFinalTimeoutSeconds,
                                        overseasNoSpeechTimeoutSeconds = kit.overseasNoSpeechFinalTimeoutSeconds,
                                    ),
                                )
                                return
                            }
                            // Fails with an error if no engine session exists. The returned marker
                            // lets completion match later events, which carry the same
                            // sessionStopUuid.
                            val sessionStopUuid = markSourceStopped()
                            completion.onSourceStopped(sessionStopUuid)
                            // If the recognizer is not ready yet, this is recorded so onAsrReady
                            // sends the empty finish frame again once it is.
                            if (!asrReady) finishNeedsResend = true
                            // An empty frame with finish=true marks the end of audio for the
                            // session.
                            writeAudio(ByteArray(0), finish = true)
                        } catch (throwable: Throwable) {
                            fail("MltCloud 实时音频收尾失败", throwable)
                            return
                        }
                        // The timeout depends on backend, translation and whether any speech was
                        // heard, with the overseas values taken from the kit.
                        val timeoutSeconds = selectStreamTailTimeoutSeconds(
                            isDomestic = useDomesticAsr,
                            isTranslation = params.translateLocale != null,
                            hasEffectiveSpeech = effectiveSpeechSeen.get(),
                            overseasFinalTimeoutSeconds = kit.overseasAsrFinalTimeoutSeconds,
                            overseasNoSpeechTimeoutSeconds = kit.overseasNoSpeechFinalTimeoutSeconds,
                        )
                        if (awaitOverseasFinal) {
                            Timber.tag("Mlt#Asr").i(
                                "stream: 海外识别等待最终回调 speech=%s timeout=%ds",
                                effectiveSpeechSeen.get(),
                                timeoutSeconds,
                            )
                        }
                        scheduleTailTimeout(timeoutSeconds)
                    }
                },
            )
            // The watcher is stopped at once if the stream ended or the source failed to start
            // during source.start, so it does not keep running.
            if (recordingAsr != null && !terminated.get()) {
                networkWatcher.start()
                if (terminated.get() || !source.isStarted()) networkWatcher.stop()
            }
        } catch (throwable: Throwable) {
            fail("MltCloud 实时识别启动失败", throwable)
        }
    }

    @Volatile
    private var asrReady = false

    @Volatile
    private var finishNeedsResend = false

    @Volatile
    private var readyRestartAttempted = false

    /**
     * Every event carries the session's stop marker, and completion uses it to judge whether the
     * event still counts.
     */
    private fun onAsrEvent(sessionStopUuid: Long, event: MltAsrEvent) {
        if (terminated.get()) return
        when (event) {
            is MltAsrEvent.Partial -> {
                stats.recordPartial()
                completion.onPartial(sessionStopUuid)
                Timber.tag("Mlt#Asr").d(
                    "streamId=%d stream: ASR partial sentence=%d textLen=%d",
                    streamId,
                    sentenceIndex.get(),
                    event.text.length,
                )
                // Partials always reuse the current index and are marked not final.
                emitter.onNext(AiAsrResult.OriginalText(sentenceIndex.get(), event.text, false))
            }

            is MltAsrEvent.SentenceFinal -> {
                stats.recordFinal()
                val shouldPost = params.translateLocale != null
                // A null delivery means completion refuses this final and it is dropped. Otherwise
                // the finally block always reports delivery, even if emitting throws.
                val delivery = completion.onFinalStarted(sessionStopUuid, shouldPost) ?: return
                try {
                    val index = sentenceIndex.getAndIncrement()
                    Timber.tag("Mlt#Asr").i(
                        "streamId=%d stream: ASR final sentence=%d textLen=%d post=%s",
                        streamId,
                        index,
                        event.text.length,
                        shouldPost,
                    )
                    emitter.onNext(AiAsrResult.OriginalText(index, event.text, true))
                    if (shouldPost) {
                        startPostProcessing(index, event.text)
                    }
                } finally {
                    completion.onFinalDelivered(delivery)
                }
            }

            // Only honored with autoStop. The source is stopped before completion hears of it.
            MltAsrEvent.SessionStopped -> {
                if (params.autoStop) {
                    source.stop()
                    completion.onSessionStopped()
                }
            }

            is MltAsrEvent.NoMatch -> completion.onClose(sessionStopUuid)
            is MltAsrEvent.Failure -> {
                // Domestic failures are only logged here. For overseas ones, a session-end message
                // closes normally, and any other message fails the stream only when autoStop is
                // on.
                Timber.tag("Mlt#Asr").w(
                    "streamId=%d stream: ASR 失败 code=%d",
                    streamId,
                    event.code,
                )
                if (!useDomesticAsr) {
                    Timber.tag("Mlt#Asr").w(
                        "streamId=%d stream: 海外 ASR 错误码 %s",
                        streamId,
                        event.msg,
                    )
                    if (isOverseasAsrSessionEnd(event.msg)) {
                        completion.onClose(sessionStopUuid)
                    } else if (params.autoStop) {
                        fail("MltCloud 海外识别失败", IllegalStateException(event.msg))
                    }
                }
            }
        }
    }

    /**
     * Translates first. Each update is emitted as TranslateText, and only the first complete
     * translation goes on to TTS. The whole chain is bounded to 65 seconds and errors are
     * swallowed. onPostProcessingFinished must run exactly once per sentence, through doFinally,
     * the rejected-submit branch or the catch block.
     */
    private fun startPostProcessing(sentenceIndex: Int, originalText: String) {
        val targetLocale = params.translateLocale ?: return
        // Used only for log lines about TTS output size.
        val ttsChunkCount = AtomicInteger()
        val ttsByteCount = AtomicLong()
        try {
            Timber.tag("Mlt#Asr").i(
                "streamId=%d post: 开始 sentence=%d sourceLen=%d source=%s target=%s tts=%s",
                streamId,
                sentenceIndex,
                originalText.length,
                params.originalLocale,
                targetLocale,
                params.translateTtsRequired,
            )
            // Emits an empty TranslateTts marked final as the end-of-speech signal for the
            // sentence, unless the stream was cancelled.
            val ttsTerminalSignal = MltTtsTerminalSignal(
                isCancelled = { terminated.get() },
                onTerminal = {
                    Timber.tag("Mlt#Asr").i(
                        "streamId=%d post: TTS 终态 sentence=%d chunks=%d pcmBytes=%d",
                        streamId,
                        sentenceIndex,
                        ttsChunkCount.get(),
                        ttsByteCount.get(),
                    )
                    emitter.onNext(AiAsrResult.TranslateTts(AiTtsResult(), true))
                },
            )
            val chain = kit.text.translate(
                text = originalText,
                originalLocale = params.originalLocale,
                translateLocale = targetLocale,
            ).doOnNext { translation ->
                if (!terminated.get()) {
                    Timber.tag("Mlt#Asr").i(
                        "streamId=%d post: 翻译结果 sentence=%d targetLen=%d complete=%s",
                        streamId,
                        sentenceIndex,
                        translation.text.length,
                        translation.isComplete,
                    )
                    emitter.onNext(
                        AiAsrResult.TranslateText(
                            index = sentenceIndex,
                            text = translation.text,
                            isComplete = translation.isComplete,
                        ),
                    )
                }
            }.doOnError { throwable ->
                Timber.tag("Mlt#Asr").w(
                    "streamId=%d post: 分句翻译失败 sentence=%d type=%s",
                    streamId,
                    sentenceIndex,
                    throwableType(throwable),
                )
            }.filter { translation ->
                translation.isComplete
            }.take(1).flatMapCompletable { translation ->
                if (!params.translateTtsRequired) {
                    Completable.complete()
                } else {
                    ttsTerminalSignal.observe(
                        source = kit.text.tts(
                            text = translation.text,
                            locale = targetLocale,
                            voiceType = null,
                        ).doOnSubscribe { Timber.tag("Mlt#Asr").i("streamId=%d post: TTS 开始 sentence=%d targetLen=%d", streamId, sentenceIndex, translation.text.length) }
                            .doOnComplete { Timber.tag("Mlt#Asr").i(
                                "streamId=%d post: TTS 完成 sentence=%d chunks=%d pcmBytes=%d",
                                streamId,
                                sentenceIndex,
                                ttsChunkCount.get(),
                                ttsByteCount.get(),
                            ) },
                        onNext = { tts ->
                            ttsChunkCount.incrementAndGet()
                            ttsByteCount.addAndGet(tts.bytes.size.toLong())
                            if (!terminated.get()) {
                                emitter.onNext(AiAsrResult.TranslateTts(tts, false))
                            }
                        },
                        onError = { throwable ->
                            Timber.tag("Mlt#Asr").w(
                                "streamId=%d post: 译文 TTS 失败 sentence=%d type=%s chunks=%d pcmBytes=%d",
                                streamId,
                                sentenceIndex,
                                throwableType(throwable),
                                ttsChunkCount.get(),
                                ttsByteCount.get(),
                            )
                        },
                    )
                }
            }
            // Timeout errors are logged and then, like all errors, turned into completion, so one
            // failing sentence never stops the queue.
            val queuedHandoff = postProcessingQueue.submit(
                withMltPostProcessingTimeout(
                    work = chain,
                    timeoutSeconds = 65,
                    scheduler = Schedulers.computation(),
                    ttsTerminal = ttsTerminalSignal,
                ).doOnError { throwable ->
                    if (throwable is TimeoutException) {
                        Timber.tag("Mlt#Asr").w(
                            "streamId=%d post: 分句后处理超时 sentence=%d chunks=%d pcmBytes=%d",
                            streamId,
                            sentenceIndex,
                            ttsChunkCount.get(),
                            ttsByteCount.get(),
                        )
                    }
                }.onErrorComplete().doFinally { completion.onPostProcessingFinished() },
            )
            // A submit that returns false never runs doFinally, so the finished count is balanced
            // here.
            if (!queuedHandoff) completion.onPostProcessingFinished()
        } catch (throwable: Throwable) {
            Timber.tag("Mlt#Asr").w(
                "streamId=%d post: 分句后处理启动失败 sentence=%d type=%s",
                streamId,
                sentenceIndex,
                throwableType(throwable),
            )
            // Errors while building the chain must also release completion, or it would wait for
            // this sentence forever.
            completion.onPostProcessingFinished()
        }
    }

    /**
     * The recording controller takes all audio and ignores the finish flag. Otherwise a false
     * return from the session means it has stopped, and check throws IllegalStateException.
     */
    private fun writeAudio(data: ByteArray, finish: Boolean) {
        recordingAsr?.let {
            it.write(data)
            return
        }
        check(engineSession?.write(data, finish) == true) { "MltCloud ASR 会话已停止" }
    }

    private fun markSourceStopped(): Long {
        return engineSession?.markSourceStopped() ?: error("MltCloud ASR 会话未启动")
    }

    /**
     * Replays an empty finish frame that was sent before the connection was ready. A failure here
     * is only logged.
     */
    private fun onAsrReady() {
        asrReady = true
        Timber.tag("Mlt#Asr").i("streamId=%d stream: ASR ready", streamId)
        if (finishNeedsResend) {
            finishNeedsResend = false
            runCatching { writeAudio(ByteArray(0), finish = true) }
                .onFailure { Timber.tag("Mlt#Asr").w("stream: 补发 finish 失败 type=%s", throwableType(it)) }
        }
    }

    /**
     * Domestic only. At 3 s without ready, the connection is restarted once and the watchdog
     * re-armed. For example, with no ready at 3 s and restartDomestic returning true, the watchdog
     * checks again at 6 s and fails the stream if still not ready. If the restart returns false,
     * no further check is scheduled.
     */
    private fun scheduleReadyWatchdog() {
        if (!useDomesticAsr) return
        disposables.add(
            Completable.timer(3, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe {
                    if (terminated.get() || asrReady) {
                        return@subscribe
                    }
                    if (!readyRestartAttempted) {
                        readyRestartAttempted = true
                        Timber.tag("Mlt#Asr").w("stream: ASR 连接未就绪，重启识别连接自愈")
                        if (engineSession?.restartDomestic() == true) {
                            scheduleReadyWatchdog()
                        }
                        return@subscribe
                    }
                    fail("MltCloud 实时识别连接失败", IllegalStateException("ASR ready timeout"))
                },
        )
    }

    /**
     * The timeout is passed through the session's control queue so it is ordered with pending
     * events. Disposing the timers in cleanup cancels it.
     */
    private fun scheduleTailTimeout(timeoutSeconds: Long) {
        disposables.add(
            Completable.timer(timeoutSeconds, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe {
                    if (!terminated.get()) {
                        Timber.tag("Mlt#Asr").i("stream: 尾窗超时收尾")
                    }
                    engineSession?.enqueueControl(completion::onTailTimeout)
                },
        )
    }

    /**
     * Removing the old timer from the CompositeDisposable also disposes it, so each call restarts
     * the 1.5 s window instead of adding another one.
     */
    private fun scheduleTailSettle() {
        tailSettle?.let(disposables::remove)
        val disposable = Completable.timer(
            1_500,
            TimeUnit.MILLISECONDS,
            Schedulers.computation(),
        ).subscribe {
            if (!terminated.get()) Timber.tag("Mlt#Asr").i("stream: 海外尾句沉降窗到期收尾")
            // Goes through the same control path and completion handler as the tail timeout.
            engineSession?.enqueueControl(completion::onTailTimeout)
        }
        disposables.add(disposable)
        tailSettle = disposable
    }

    /**
     * Ends the stream without any emitter signal. compareAndSet makes repeated calls, or calls
     * racing complete and fail, run cleanup once.
     */
    fun cancel() {
        if (terminated.compareAndSet(false, true)) {
            cleanup()
        }
    }

    private fun complete() {
        if (terminated.compareAndSet(false, true)) {
            cleanup()
            // The check skips onComplete once the downstream has disposed.
            if (!emitter.isDisposed) emitter.onComplete()
        }
    }

    /**
     * Only the first terminal path logs and emits. The helper receives cleanup as stopSource,
     * which passes the error on to source.stop.
     */
    private fun fail(message: String, throwable: Throwable) {
        if (terminated.compareAndSet(false, true)) {
            Timber.tag("Mlt#Asr").w("stream: 终止 type=%s", throwableType(throwable))
            propagateSafeMltStreamFailure(
                message = message,
                throwable = throwable,
                stopSource = { cleanup(it) },
                emitError = { mapped -> emitter.tryOnError(mapped) },
            )
        }
    }

    /**
     * Timers and the queue are disposed before the controller, session and source stop, so no
     * timer fires into a stopped session. The source stops last.
     */
    private fun cleanup(sourceError: Throwable? = null) {
        Timber.tag("Mlt#Asr").i(
            "streamId=%d stream: 收尾 %s ready=%s",
            streamId,
            stats.summary(),
            asrReady,
        )
        networkWatcher.stop()
        disposables.dispose()
        recordingAsr?.stop()
        engineSession?.stop()
        source.stop(sourceError)
    }

    private companion object {
        /**
         * Shared by every session in the process, so stream ids grow across streams.
         */
        val STREAM_SEQUENCE = AtomicLong()
    }
}
