package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.interfaces.ISimpleCallback
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiTextResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Emits one final AiTextResult and completes. maxAttempts counts total calls, so 3 allows up to 3
 * requests with 500 ms waits between them.
 */
internal fun requestMltTranslation(
    maxAttempts: Int,
    retryDelayMillis: Long = TRANSLATE_RETRY_DELAY_MILLIS,
    retryScheduler: Scheduler = Schedulers.computation(),
    request: (ISimpleCallback) -> Unit,
): Observable<AiTextResult> {
    require(maxAttempts > 0) { "maxAttempts 必须大于 0" }
    // defer gives each subscriber its own failedAttemptCount, so retries on one subscription never
    // use up another's attempts.
    return Observable.defer {
        var failedAttemptCount = 0
        Observable
            .create { emitter ->
                runCatching {
                    request(
                        object : ISimpleCallback {
                            override fun onSuccess(data: String) {
                                // The callback can arrive after the subscriber is gone, so the
                                // result is dropped instead of emitted.
                                if (emitter.isDisposed) return
                                val translateText = parseTranslateResult(data)
                                if (translateText == null) {
                                    Timber.tag("Mlt#Text").w("translate: 解析响应失败")
                                    emitter.tryOnError(AiOperationException("MltCloud 文本翻译响应无效"))
                                    return
                                }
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
                    // The count includes the first failure, so maxAttempts = 1 passes the first
                    // error straight through with no retry.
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
 * Reads data[0].data. Malformed JSON, a missing array or object, or an empty string all give null.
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

internal fun parseOverseasTtsPath(json: String): String? =
    try {
        JSONObject(json).optString("path").takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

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
 * Anonymous classes have an empty simpleName, so a fixed label is used instead.
 */
internal fun ttsErrorType(throwable: Throwable): String =
    throwable::class.java.simpleName.ifEmpty { "Throwable" }

/**
 * Only a timeout becomes an AiOperationException. Other errors pass through unchanged.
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
 * Splits pcm into copies of at most 8192 bytes, so 20000 bytes gives 8192, 8192 and 3616. Stops as
 * soon as onChunk returns false. An empty array gives no calls.
 */
internal inline fun forEachPcmChunk(
    pcm: ByteArray,
    onChunk: (ByteArray) -> Boolean,
) {
    var start = 0
    while (start < pcm.size) {
        val end = minOf(start + PCM_CHUNK_SIZE, pcm.size)
        if (!onChunk(pcm.copyOfRange(start, end))) return
        start = end
    }
}

internal fun resolveImageStyle(vendorStyle: String?): String =
    vendorStyle?.takeIf { it.isNotBlank() } ?: MLT_IMAGE_STYLE

private const val TRANSLATE_RETRY_DELAY_MILLIS = 500L
private const val MLT_IMAGE_STYLE = "308"
private const val PCM_CHUNK_SIZE = 8192

internal fun shouldCancelTts(
    isDisposed: Boolean,
    isInterrupted: Boolean,
): Boolean = isDisposed || isInterrupted
