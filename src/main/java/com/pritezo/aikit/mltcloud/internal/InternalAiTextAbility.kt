/*
 * Wraps a callback-based cloud SDK in RxJava streams for translation, streamed question answering,
 * image generation and speech synthesis, while summary always returns an error. Translation runs
 * through requestMltTranslation, which makes one SDK call per attempt, parses the JSON reply and
 * retries after a fixed delay. Answers stream as deltas from MltLlmRequester under two limits: a
 * gap timeout between items and a cap on the whole turn. TTS picks a domestic or overseas SDK call
 * from kit.isDomestic and receives a file path. An IO worker then reads that file and emits it as
 * PCM chunks; the worker is held in the emitter's CompositeDisposable, so disposing the stream
 * stops it.
 */
package com.pritezo.aikit.mltcloud.internal

import android.content.Context
import com.daltenix.tts.CtHelper
import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.base.QueryBody
import com.daltenix.ctc.base.Text2AudioBody
import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.daltenix.ctc.base.Text2AudioSilkyConfig
import com.daltenix.ctc.base.TranslateBody
import com.daltenix.ctc.interfaces.IChatPictureCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.model.AiTtsResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import timber.log.Timber

/**
 * kit decides the TTS route through isDomestic, and a new MltLlmRequester is built from it for
 * every answer subscription.
 */
internal class InternalAiTextAbility(context: Context, private val kit: MltCloudKit) : AiTextAbility {

    /**
     * Gives each TTS subscription an id that appears only in log lines; the first subscription
     * gets 1.
     */
    private val ttsSequence = AtomicLong()

    override fun translate(
        text: String,
        originalLocale: String,
        translateLocale: String,
    ): Observable<AiTextResult> {
        val from = MltLanguageMapper.translateCode(originalLocale)
        val to = MltLanguageMapper.translateCode(translateLocale)
        // The body and its random UUID are built once per translate() call, so every retry and
        // every resubscription sends the same body with the same UUID.
        val body = QueryBody(
            listOf(TranslateBody(text, from, to, 2)),
            UUID.randomUUID().toString(),
        )
        // With TRANSLATE_MAX_ATTEMPTS = 2, the first failure is retried after 500 ms and a second
        // failure reaches the subscriber.
        return requestMltTranslation(TRANSLATE_MAX_ATTEMPTS) { callback ->
            CtHelper.get().translateWithBody(body, callback)
        }.doOnError {
            Timber.tag(TAG).w("translate: 请求失败 type=%s", sanitizeThrowable(it))
        }
    }

    override fun summary(text: String, locale: String): Observable<AiTextResult> {
        return Observable.error(AiOperationException("mltcloud 不支持摘要能力"))
    }

    override fun answer(question: String, locale: String): Observable<AiTextResult> {
        // serialize() keeps onNext, onComplete and onError calls from the SDK's callback threads
        // from overlapping.
        return Observable.create<AiTextResult> { emitter ->
            val serialized = emitter.serialize()
            val handle = MltLlmRequester(kit).request(
                question = question,
                onDelta = { text, isTurnEnd ->
                    if (!serialized.isDisposed) {
                        // A delta with isTurnEnd set is emitted first and then completes the
                        // stream, so the last chunk of text is not lost.
                        serialized.onNext(AiTextResult(text, isTurnEnd))
                        if (isTurnEnd) serialized.onComplete()
                    }
                },
                onError = { error ->
                    if (!serialized.isDisposed) {
                        serialized.tryOnError(safeAiOperationException("MltCloud 文本问答失败", error))
                    }
                },
            )
            // Disposing the subscription, including through a timeout or takeUntil, cancels the
            // in-flight LLM request.
            serialized.setCancellable { handle.cancel() }
        }.timeout(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.computation())
            .compose { upstream ->
                upstream.takeUntil(
                    Observable.timer(ANSWER_TOTAL_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.computation())
                        .flatMap<AiTextResult> {
                            // The timer error ends the stream through takeUntil at 90 s, even when
                            // deltas keep arriving. For example, deltas every 10 s never trip the
                            // 60 s gap timeout but still stop at 90 s.
                            Observable.error(AiOperationException("MltCloud 文本问答超时（整轮）"))
                        }
                )
            }
            .onErrorResumeNext { error ->
                if (error is TimeoutException) {
                    // Only the gap timeout's TimeoutException is rewrapped here, because the
                    // whole-turn error is already an AiOperationException and passes through
                    // unchanged.
                    Observable.error(AiOperationException("MltCloud 文本问答超时", error))
                } else {
                    Observable.error(error)
                }
            }
    }

    override fun generateImage(prompt: String, width: Int, height: Int, vendorStyle: String?): Single<String> {
        return Single.create<String> { emitter ->
            try {
                // Removes every full-width full stop from the prompt before it is sent.
                val cleanPrompt = prompt.replace("。", "")
                CtHelper.get().aiImageWithBodyV3(
                    ChatPictureRequestBody(
                        ChatPictureRequestBody.ChatOverseasPictureParams(
                            prompts = cleanPrompt,
                            imageSize = width,
                            imageSizeHeight = height,
                            n = 1,
                            optStyle = resolveImageStyle(vendorStyle),
                            language = "en",
                        ),
                    ),
                    object : IChatPictureCallback {
                        override fun onSuccess(data: List<Pair<String, String>>) {
                            if (emitter.isDisposed) return
                            // Only the second value of the first pair is used. An empty list or a
                            // blank value becomes an error instead of a result.
                            val url = data.firstOrNull()?.second
                            if (url.isNullOrBlank()) {
                                Timber.tag(TAG).w("generateImage: 响应无有效图片地址")
                                emitter.tryOnError(AiOperationException("MltCloud 文生图响应无效"))
                            } else {
                                emitter.onSuccess(url)
                            }
                        }

                        override fun onFail(code: Int, error: String) {
                            if (emitter.isDisposed) return
                            Timber.tag(TAG).w(
                                "generateImage: 调用失败 code=%d, category=%s",
                                code,
                                sanitizeProviderError(error),
                            )
                            emitter.tryOnError(AiOperationException("MltCloud 文生图失败"))
                        }
                    },
                )
            } catch (t: Throwable) {
                if (!emitter.isDisposed) {
                    Timber.tag(TAG).w("generateImage: 调用失败 type=%s", sanitizeThrowable(t))
                    emitter.tryOnError(safeAiOperationException("MltCloud 文生图调用失败", t))
                }
            }
        }
    }

    override fun tts(text: String, locale: String, voiceType: String?): Observable<AiTtsResult> {
        val upstream = Observable.create<AiTtsResult> { emitter ->
            val ttsId = ttsSequence.incrementAndGet()
            // The composite is registered as the emitter's disposable before any SDK call, so an
            // IO worker added later by schedulePcmFile is disposed together with the subscription.
            val disposables = CompositeDisposable()
            emitter.setDisposable(disposables)
            val serialized = emitter.serialize()
            // Only the cleaned text's length is logged, not its content.
            val content = cleanTtsText(text)
            Timber.tag(TAG).i(
                "ttsId=%d TTS 请求开始 mode=%s locale=%s textLen=%d voiceSpecified=%s",
                ttsId,
                if (kit.isDomestic) "domestic" else "overseas",
                locale,
                content.length,
                !voiceType.isNullOrBlank(),
            )
            try {
                if (kit.isDomestic) {
                    CtHelper.get().text2Audio(
                        Text2AudioBody(content = content, aue = DOMESTIC_PCM_AUE),
                        object : ISimpleCallback {
                            override fun onSuccess(data: String) {
                                schedulePcmFile(ttsId, data, serialized, disposables)
                            }
                        },
                    )
                } else {
                    // The overseas route XML-escapes the text and maps the locale, while the
                    // domestic route sends the cleaned text as it is.
                    CtHelper.get().text2AudioInternalOverseas(
                        Text2AudioSilkyBody(
                            text = escapeXmlText(content),
                            config = Text2AudioSilkyConfig(
                                language = MltLanguageMapper.isoCode(locale),
                                audioFormat = OVERSEAS_RAW_AUE,
                            ),
                        ),
                        { data ->
                            val filePath = parseOverseasTtsPath(data)
                            // A reply that is not valid JSON or has a blank path ends the stream
                            // with an error instead of leaving it waiting for the timeout.
                            if (filePath != null) {
                                schedulePcmFile(ttsId, filePath, serialized, disposables)
                            } else {
                                emitTtsError(ttsId, serialized, "海外响应无有效路径")
                            }
                        },
                    )
                }
            } catch (t: Throwable) {
                if (!serialized.isDisposed) {
                    Timber.tag(TAG).w("ttsId=%d TTS 调用失败 type=%s", ttsId, ttsErrorType(t))
                    serialized.tryOnError(safeAiOperationException("MltCloud 语音合成调用失败", t))
                }
            }
        }
        // The 60 s limit runs from subscription to the first chunk and then between chunks, and an
        // expiry becomes an AiOperationException.
        return withTtsTimeout(upstream, TTS_TIMEOUT_SECONDS, Schedulers.computation())
    }

    /** 文件读取与 PCM 切片在 IO 执行，切片间检测取消。 */
    private fun schedulePcmFile(
        ttsId: Long,
        filePath: String,
        serialized: ObservableEmitter<AiTtsResult>,
        disposables: CompositeDisposable,
    ) {
        // The worker moves file reading off the SDK callback thread.
        if (serialized.isDisposed) return
        val worker = Schedulers.io().createWorker()
        // add() returns false when the composite is already disposed, and in that case
        // CompositeDisposable disposes the worker itself, so nothing is scheduled.
        if (!disposables.add(worker)) return
        worker.schedule {
            if (!serialized.isDisposed) {
                emitPcmFile(ttsId, filePath, serialized)
            }
        }
    }

    // 仅发射 PCM：海外回调为 raw，国内 aue=4。
    private fun emitPcmFile(
        ttsId: Long,
        filePath: String,
        serialized: ObservableEmitter<AiTtsResult>,
    ) {
        if (serialized.isDisposed) return
        val file = File(filePath)
        val fileExists = file.exists()
        Timber.tag(TAG).i(
            "ttsId=%d TTS 文件回调 exists=%s fileBytes=%d",
            ttsId,
            fileExists,
            if (fileExists) file.length() else 0L,
        )
        // The reader gets a cancel check that becomes true once the subscriber disposes or the IO
        // thread is interrupted.
        val pcm = TtsFileReader.readAsPcm(file, ttsId) {
            shouldCancelTts(
                isDisposed = serialized.isDisposed,
                isInterrupted = Thread.currentThread().isInterrupted,
            )
        }
        // A missing, unreadable or empty file ends the stream with an error, so it never completes
        // without audio.
        if (pcm == null || pcm.isEmpty()) {
            emitTtsError(ttsId, serialized, "音频文件读取失败")
            return
        }
        var sentChunks = 0
        var sentBytes = 0
        // The lambda returns false to stop the loop as soon as the emitter is disposed, so no
        // further chunks are copied.
        forEachPcmChunk(pcm) { chunk ->
            if (serialized.isDisposed) return@forEachPcmChunk false
            serialized.onNext(AiTtsResult(chunk))
            sentChunks++
            sentBytes += chunk.size
            !serialized.isDisposed
        }
        // Completion is sent only when the subscriber is still there; a stream disposed mid-loop
        // simply stops.
        if (!serialized.isDisposed) {
            Timber.tag(TAG).i("ttsId=%d TTS PCM 发送完成 pcmBytes=%d chunks=%d", ttsId, sentBytes, sentChunks)
            serialized.onComplete()
        }
    }

    /**
     * The reason goes only to the log, and the subscriber always receives the same generic
     * exception message.
     */
    private fun emitTtsError(
        ttsId: Long,
        serialized: ObservableEmitter<AiTtsResult>,
        reason: String,
    ) {
        if (!serialized.isDisposed) {
            Timber.tag(TAG).w("ttsId=%d TTS 失败 reason=%s", ttsId, reason)
            serialized.tryOnError(AiOperationException("MltCloud 语音合成失败"))
        }
    }

    private companion object {
        const val TAG = "Mlt#Text"
        const val TTS_TIMEOUT_SECONDS = 60L
        const val TRANSLATE_MAX_ATTEMPTS = 2
        const val ANSWER_TIMEOUT_SECONDS = 60L
        /**
         * This cap on the whole answer is longer than the 60 s gap timeout, so a slow but steady
         * stream is cut off at 90 s.
         */
        const val ANSWER_TOTAL_TIMEOUT_SECONDS = 90L
        /** 国内 TTS aue=4 即为 PCM。 */
        const val DOMESTIC_PCM_AUE = 4
        /** 海外 TTS raw 格式。 */
        const val OVERSEAS_RAW_AUE = "raw"
    }
}

/**
 * Each subscription runs one attempt through request, and a failure, including an unparseable
 * reply, re-subscribes after retryDelayMillis until maxAttempts failures have been counted.
 */
internal fun requestMltTranslation(
    maxAttempts: Int,
    retryDelayMillis: Long = TRANSLATE_RETRY_DELAY_MILLIS,
    retryScheduler: Scheduler = Schedulers.computation(),
    request: (ISimpleCallback) -> Unit,
): Observable<AiTextResult> {
    // maxAttempts counts total attempts, so 1 means no retry.
    require(maxAttempts > 0) { "maxAttempts 必须大于 0" }
    // defer gives each subscriber its own failedAttemptCount, so subscribing again starts the
    // count from zero.
    return Observable.defer {
        var failedAttemptCount = 0
        Observable
            .create { emitter ->
                runCatching {
                    // request is called again on every retry, which sends a new SDK call with the
                    // same callback type.
                    request(
                        object : ISimpleCallback {
                            override fun onSuccess(data: String) {
                                if (emitter.isDisposed) return
                                val translateText = parseTranslateResult(data)
                                if (translateText == null) {
                                    Timber.tag("Mlt#Text").w("translate: 解析响应失败")
                                    emitter.tryOnError(AiOperationException("MltCloud 文本翻译响应无效"))
                                    return
                                }
                                // A successful reply emits one complete result and then completes
                                // the stream.
                                emitter.onNext(AiTextResult(text = translateText, isComplete = true))
                                if (!emitter.isDisposed) emitter.onComplete()
                            }
                        },
                    )
                }.onFailure { throwable ->
                    if (!emitter.isDisposed) {
                        emitter.tryOnError(safeAiOperationException("MltCloud 文本翻译调用失败", throwable))
                    }
                }
            }.retryWhen { errors ->
                // Retry with a fixed delay until the failure count reaches maxAttempts.
                errors.flatMap { throwable ->
                    failedAttemptCount += 1
                    // With maxAttempts = 2, the first failure makes the count 1, so the timer
                    // fires and triggers a resubscribe. The second failure makes the count 2, and
                    // that error passes through.
                    if (failedAttemptCount >= maxAttempts) {
                        Observable.error(throwable)
                    } else {
                        Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS, retryScheduler)
                    }
                }
            }
    }
}

/**
 * Reads root.data[0].data from the reply. Invalid JSON, a missing array or object, or an empty
 * string each return null; org.json's optString gives "" for a missing key, and takeIf turns that
 * into null.
 */
internal fun parseTranslateResult(json: String): String? =
    try {
        val root = JSONObject(json)
        root.optJSONArray("data")
            ?.optJSONObject(0)
            ?.optString("data")
            ?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

/**
 * A missing key yields "" from optString, so a missing, blank or unparseable path all return null.
 */
internal fun parseOverseasTtsPath(json: String): String? =
    try {
        JSONObject(json).optString("path").takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

/**
 * Removes every "###" and "**" and then trims, so "### **Hi** " becomes "Hi".
 */
internal fun cleanTtsText(text: String): String =
    text.replace("###", "").replace("**", "").trim()

/**
 * & must be replaced first, otherwise the &lt; and &gt; added here would turn into &amp;lt; and
 * &amp;gt;.
 */
internal fun escapeXmlText(text: String): String =
    text
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

/**
 * Anonymous exception classes have an empty simpleName, so they are reported as "Throwable".
 */
internal fun ttsErrorType(throwable: Throwable): String =
    throwable::class.java.simpleName.ifEmpty { "Throwable" }

/**
 * Errors other than a timeout, such as an AiOperationException from the source, pass through
 * untouched.
 */
internal fun <T : Any> withTtsTimeout(
    source: Observable<T>,
    seconds: Long,
    scheduler: Scheduler,
): Observable<T> =
    source
        .timeout(seconds, TimeUnit.SECONDS, scheduler)
        .onErrorResumeNext { throwable ->
            when (throwable) {
                is TimeoutException ->
                    Observable.error(AiOperationException("MltCloud 语音合成超时", throwable))

                else -> Observable.error(throwable)
            }
        }

/**
 * Each chunk is a fresh copy of at most PCM_CHUNK_SIZE bytes. An empty array calls onChunk zero
 * times, and a false return stops the loop.
 */
internal inline fun forEachPcmChunk(
    pcm: ByteArray,
    onChunk: (ByteArray) -> Boolean,
) {
    var start = 0
    while (start < pcm.size) {
        // For 20000 bytes, the ends are 8192, 16384 and 20000, which gives chunks of 8192, 8192
        // and 3616 bytes.
        val end = minOf(start + PCM_CHUNK_SIZE, pcm.size)
        if (!onChunk(pcm.copyOfRange(start, end))) return
        start = end
    }
}

/**
 * A null or blank vendor style falls back to MLT_IMAGE_STYLE; any other value is passed through
 * unchanged.
 */
internal fun resolveImageStyle(vendorStyle: String?): String =
    vendorStyle?.takeIf { it.isNotBlank() } ?: MLT_IMAGE_STYLE

private const val TRANSLATE_RETRY_DELAY_MILLIS = 500L
private const val MLT_IMAGE_STYLE = "308"
private const val PCM_CHUNK_SIZE = 8192

/**
 * Kept separate as a pure function, so the cancel condition used inside emitPcmFile can be tested
 * without an emitter or thread.
 */
internal fun shouldCancelTts(
    isDisposed: Boolean,
    isInterrupted: Boolean,
): Boolean = isDisposed || isInterrupted
