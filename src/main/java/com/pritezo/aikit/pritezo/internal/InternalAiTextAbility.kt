/*
 * Sends text translation, summary and speech-synthesis requests as JSON POSTs over OkHttp and
 * returns each as a cold RxJava Observable that starts one HTTP call per subscription. translate
 * and summary share streamText, which reads server-sent events until a done event, while tts
 * streams response bytes through PcmEvenAligner. All three go through newCall, which needs a
 * non-blank device MAC and ties disposal to call cancellation, then through ensureSuccess for the
 * HTTP status. Failures end in onNetworkFailure or onReadFailure, which stay silent once the call
 * is cancelled or the subscriber is gone.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.model.AiTtsResult
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * 文本接口（translate / summary / tts）。请求头带 macProvider 提供的 X-Device-Mac 与每请求新生成的 X-Request-Id。
 * 流式接口解析 SSE（[parseTextSseData]）发 [AiTextResult] Observable；tts 流式透传 PCM 字节。
 *
 * HTTP 失败经 [mapHttpError] 映射错误码；SSE `error{code}` 转为 [AiOperationException]。
 */
class InternalAiTextAbility internal constructor(
    baseClient: OkHttpClient,
    private val macProvider: () -> String?,
) : AiTextAbility {

    // 文本接口需等待上游生成后才回流，故派生专用 client 将 readTimeout 放宽。
    private val httpClient: OkHttpClient =
        baseClient.newBuilder().readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    /**
     * The JSON field names differ from the parameter names: originalLocale is sent as
     * source_locale and translateLocale as target_locale.
     */
    override fun translate(text: String, originalLocale: String, translateLocale: String): Observable<AiTextResult> {
        val body = JSONObject()
            .put("text", text)
            .put("source_locale", originalLocale)
            .put("target_locale", translateLocale)
        return streamText("translate", PritezoChannelConfig.textTranslateEndpoint, body)
    }

    override fun summary(text: String, locale: String): Observable<AiTextResult> {
        val body = JSONObject().put("text", text).put("locale", locale)
        return streamText("summary", PritezoChannelConfig.textSummaryEndpoint, body)
    }

    /**
     * Nothing is sent until subscription, and each subscriber triggers its own request; chunks are
     * emitted on OkHttp's callback thread.
     */
    override fun tts(text: String, locale: String, voiceType: String?): Observable<AiTtsResult> =
        Observable.create { emitter ->
            val body = JSONObject().put("text", text).put("locale", locale)
            // A null, empty or whitespace-only voiceType leaves the voice key out of the body.
            if (!voiceType.isNullOrBlank()) body.put("voice", voiceType)
            // A null call means newCall has already signalled the error, so the Observable just
            // returns.
            val call = newCall("tts", PritezoChannelConfig.textTtsEndpoint, body, emitter) ?: return@create
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = onNetworkFailure("tts", call, e, emitter)
                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        runCatching {
                            ensureSuccess("tts", resp)
                            val source = resp.body?.source() ?: throw incomplete("tts empty body")
                            // Network reads can end mid-sample, so the aligner holds an odd
                            // trailing byte for the next read: reads of 8192 and then 4097 bytes
                            // emit 8192 and then 4096, and the last byte is never emitted once the
                            // source reaches EOF.
                            val aligner = PcmEvenAligner()
                            val buf = ByteArray(TTS_CHUNK_BYTES)
                            var total = 0L
                            // Checked before each read so that a disposed subscriber stops the
                            // loop; disposal also cancels the call, and onReadFailure drops the
                            // resulting read error.
                            while (!emitter.isDisposed) {
                                val n = source.read(buf)
                                if (n < 0) break
                                val out = aligner.push(buf, n)
                                if (out.isNotEmpty()) {
                                    total += out.size
                                    emitter.onNext(AiTtsResult(out))
                                }
                            }
                            // A successful response with no audio bytes is reported as incomplete
                            // (-2205), unless the subscriber has already left.
                            if (!emitter.isDisposed && total == 0L) throw incomplete("tts no audio")
                            total
                        }.onSuccess { Timber.tag(TAG).i("tts done bytes=$it"); emitter.onComplete() }
                            .onFailure { onReadFailure("tts", call, it, emitter) }
                    }
                }
            })
        }

    private fun streamText(name: String, url: String, body: JSONObject): Observable<AiTextResult> =
        Observable.create { emitter ->
            val call = newCall(name, url, body, emitter) ?: return@create
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = onNetworkFailure(name, call, e, emitter)
                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        runCatching {
                            ensureSuccess(name, resp)
                            val source = resp.body?.source() ?: throw incomplete("$name empty body")
                            val acc = TextStreamAccumulator()
                            // An SSE error event is stored and thrown after readSseEvents returns,
                            // so it passes through runCatching into onReadFailure like any other
                            // read failure.
                            var sseError: AiOperationException? = null
                            // The callback's return value decides whether reading continues: Done
                            // and Error return false, and any other event keeps reading while the
                            // subscriber is still subscribed, so unrecognised events are simply
                            // ignored.
                            readSseEvents(source) { data ->
                                when (val event = parseTextSseData(data)) {
                                    is TextSseEvent.Delta ->
                                        emitter.onNext(AiTextResult(text = acc.onDelta(event.delta), isComplete = false))
                                    is TextSseEvent.Done -> {
                                        // Done emits the final result with isComplete = true and
                                        // stops reading.
                                        emitter.onNext(AiTextResult(text = acc.onDone(event.text), isComplete = true))
                                        return@readSseEvents false
                                    }
                                    is TextSseEvent.Error -> {
                                        // The server code provider_failed maps to -2204; any other
                                        // SSE error code becomes Int.MIN_VALUE and survives only
                                        // in the message.
                                        sseError = AiOperationException(
                                            "$name stream error ${event.code}: ${event.message}",
                                            code = if (event.code == "provider_failed") -2204
                                            else Int.MIN_VALUE,
                                        )
                                        return@readSseEvents false
                                    }
                                    else -> Unit
                                }
                                !emitter.isDisposed
                            }
                            sseError?.let { throw it }
                            // A stream that closes before a Done event counts as incomplete
                            // (-2205), even if deltas were already emitted.
                            if (!acc.done && !emitter.isDisposed) throw incomplete("$name stream ended without done")
                            acc.text.length
                        }.onSuccess { Timber.tag(TAG).i("$name done length=$it"); emitter.onComplete() }
                            .onFailure { onReadFailure(name, call, it, emitter) }
                    }
                }
            })
        }

    /** 建 Call 并设 cancellable；设备 MAC 为空时发错误并返回 null。每请求新生成 X-Request-Id。 */
    private fun newCall(name: String, url: String, body: JSONObject, emitter: ObservableEmitter<*>): Call? {
        // macProvider is read on every request, so a MAC that becomes available later is used from
        // the next subscription on.
        val mac: String? = macProvider()
        if (mac.isNullOrBlank()) {
            emitter.tryOnError(AiOperationException("not initialized: device mac is blank", code = HttpURLConnection.HTTP_BAD_REQUEST))
            return null
        }
        val requestId = UUID.randomUUID().toString().replace("-", "").take(16)
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
            .header("X-Device-Mac", mac)
            .header("X-Request-Id", requestId)
            .build()
        Timber.tag(TAG).i("$name start path=${request.url.encodedPath} textLength=${body.optString("text").length} rid=$requestId")
        val call = httpClient.newCall(request)
        // Disposing the Observable cancels the HTTP call; the cancel then arrives as a failure
        // callback, which the isCanceled checks below suppress.
        emitter.setCancellable { call.cancel() }
        return call
    }

    /**
     * For a non-2xx status the error body is read on a best-effort basis, so a failed read yields
     * null, and is then parsed for a server error code; mapHttpError combines that code with the
     * HTTP status to produce the exception code.
     */
    internal fun ensureSuccess(name: String, response: Response) {
        if (response.isSuccessful) return
        val raw = runCatching { response.body?.string() }.getOrNull()
        val code = parseHttpErrorCode(raw)
        throw AiOperationException("$name http ${response.code} $code", code = mapHttpError(response.code, code))
    }

    /**
     * -2205 marks every response that ended without usable content: an empty body, no audio, or no
     * Done event.
     */
    private fun incomplete(message: String): AiOperationException =
        AiOperationException(message, code = -2205)

    /**
     * A cancelled call means the subscriber disposed, so no error is emitted; any other connection
     * failure gets code -1001.
     */
    private fun onNetworkFailure(name: String, call: Call, e: IOException, emitter: ObservableEmitter<*>) {
        if (call.isCanceled()) return
        Timber.tag(TAG).w(e, "$name network fail")
        emitter.tryOnError(AiOperationException("$name network fail", e, code = -1001))
    }

    /**
     * An AiOperationException passes through unchanged, which keeps the codes from ensureSuccess,
     * SSE errors and incomplete. An IOException shares -1001 with connect failures, and anything
     * else gets Int.MIN_VALUE.
     */
    private fun onReadFailure(name: String, call: Call, err: Throwable, emitter: ObservableEmitter<*>) {
        if (call.isCanceled() || emitter.isDisposed) return
        Timber.tag(TAG).w("$name fail: ${err.message}")
        emitter.tryOnError(
            when (err) {
                is AiOperationException -> err
                is IOException -> AiOperationException("$name read fail", err, code = -1001)
                else -> AiOperationException("$name unexpected fail", err, code = Int.MIN_VALUE)
            },
        )
    }

    private companion object {
        const val TAG = "Pritezo#Text"
        /**
         * Size of each tts read. A carried byte plus 8192 read bytes makes 8193, which rounds
         * down, so an emitted chunk is at most 8192 bytes.
         */
        const val TTS_CHUNK_BYTES = 8 * 1024
        // 流式会话读超时：需覆盖上游生成期间 SSE 无 chunk 的最长空闲
        const val READ_TIMEOUT_SECONDS = 90L
        /**
         * toMediaTypeOrNull returns null for a string it cannot parse, hence the nullable type.
         */
        val JSON_MEDIA_TYPE: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
    }
}
