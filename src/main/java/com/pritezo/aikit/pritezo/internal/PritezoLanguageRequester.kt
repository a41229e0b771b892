/*
 * Fetches the AI language catalog over HTTP and wraps the OkHttp callback in an RxJava Single.
 * fetch reads the MAC from macProvider when the Single is subscribed, enqueues one GET, and sends
 * the body to parseAiLanguageCatalog on success, or to parseHttpErrorCode plus mapHttpError on a
 * non-2xx status. Every failure reaches the emitter as an AiOperationException: network and read
 * errors get code -1001, and other unexpected errors get Int.MIN_VALUE.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.pritezo.PritezoAiLanguage
import com.pritezo.aikit.pritezo.PritezoAiLanguageCatalog
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import io.reactivex.rxjava3.core.Single
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

/**
 * 拉取 AI 语言目录：发 `GET` + `X-Device-Mac` 请求头，响应为 snake_case JSON
 * `{catalog_version, follow_app_fallback, languages:[...]}`，由 [parseAiLanguageCatalog] 解析。
 * 网络错误映射 `-1001` / HTTP 错误按网关 error code 映射（见 [parseHttpErrorCode] / [mapHttpError]）。
 *
 * [fetch] 返 `Single<PritezoAiLanguageCatalog>`；每次订阅发起一次 HTTP GET，成功 `onSuccess`，
 * 失败 `tryOnError(AiOperationException)`（取消不发射事件）。不做重试，不做缓存。
 */
internal class PritezoLanguageRequester(
    private val httpClient: OkHttpClient,
    private val macProvider: () -> String?,
) {

    /** 取 AI 语言目录（异步）。 */
    fun fetch(): Single<PritezoAiLanguageCatalog> = Single.create { emitter ->
        val mac = macProvider()
        // The MAC is read on each subscription, so a blank value fails at once with code 400,
        // before any request is built.
        if (mac.isNullOrBlank()) {
            emitter.tryOnError(AiOperationException("not initialized: device mac is blank", code = 400))
            return@create
        }

        val request = Request.Builder()
            .url(PritezoChannelConfig.aiLanguagesEndpoint)
            .get()
            .header("X-Device-Mac", mac)
            .build()

        val call = httpClient.newCall(request)
        // 取消（订阅 dispose）→ 取消 HTTP；onFailure 内 isCanceled() 短路，取消不发射事件。
        emitter.setCancellable { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return  // 订阅取消：不发射事件
                Timber.tag(TAG).w(e, "languages network fail")
                emitter.tryOnError(AiOperationException("languages network fail", e, -1001))
            }

            override fun onResponse(call: Call, response: Response) {
                runCatching {
                    // use closes the response before the status is checked, and the body is read
                    // first so that error responses can still be parsed.
                    val body = response.use { r -> r.body?.string() }
                    if (!response.isSuccessful) {
                        // HTTP 错误：取 body 中网关 JSON 的 error 字段，无则 null。
                        val errorCode = parseHttpErrorCode(body)
                        throw AiOperationException(
                            "languages http ${response.code} $errorCode",
                            code = mapHttpError(response.code, errorCode),
                        )
                    }
                    // Parse errors such as JSONException end up in onFailure below and are wrapped
                    // with code Int.MIN_VALUE.
                    parseAiLanguageCatalog(body)
                }.onSuccess { catalog ->
                    Timber.tag(TAG).i(
                        """languages version=${catalog.catalogVersion} count=${catalog.languages.size} """ +
                            "fallback=${catalog.followAppFallback}",
                    )
                    // Unlike the tryOnError paths, a success that arrives after disposal is simply
                    // dropped by the emitter.
                    emitter.onSuccess(catalog)
                }.onFailure { e ->
                    Timber.tag(TAG).w("languages fail: ${e.message}")
                    emitter.tryOnError(
                        when (e) {
                            is AiOperationException -> e  // 已映射的直接透传
                            is IOException -> AiOperationException("languages read fail", e, -1001)
                            else -> AiOperationException("languages parse fail", e, Int.MIN_VALUE)
                        },
                    )
                }
            }
        })
    }

    private companion object {
        const val TAG = "Pritezo#Languages"
    }
}

/**
 * 解析语言目录 HTTP JSON（snake_case）→ `PritezoAiLanguageCatalog`：读 `catalog_version` + `languages[]`。
 * body 空 / 缺 `catalog_version` 或 `languages` → [AiOperationException]。
 */
internal fun parseAiLanguageCatalog(body: String?): PritezoAiLanguageCatalog {
    // A null or blank body fails here, before JSON parsing; malformed JSON instead throws
    // JSONException from the constructor.
    if (body.isNullOrBlank()) throw AiOperationException("languages empty body")
    val root = JSONObject(body)

    // optString returns an empty string for a missing key, and the check below treats that the
    // same as absence.
    val catalogVersion = root.optString("catalog_version")
    val languagesArr = root.optJSONArray("languages")
    if (catalogVersion.isEmpty() || languagesArr == null) {
        throw AiOperationException("languages missing catalog_version/languages")
    }

    val languages = ArrayList<PritezoAiLanguage>()
    for (i in 0 until languagesArr.length()) {
        // Non-object entries and entries without a locale are skipped rather than failing the
        // whole catalog; the other fields default to empty strings.
        val o = languagesArr.optJSONObject(i) ?: continue
        val locale = o.optString("locale")
        if (locale.isEmpty()) continue  // 无 locale 的项跳过
        languages += PritezoAiLanguage(
            locale = locale,
            name = o.optString("name"),
            nativeName = o.optString("native_name"),
            asrMode = o.optString("asr_mode"),
        )
    }

    // A missing key, an explicit JSON null or an empty string all become null; for example
    // `"follow_app_fallback": ""` yields no fallback.
    val fallback = if (root.isNull("follow_app_fallback")) null
        else root.optString("follow_app_fallback").takeIf { it.isNotEmpty() }

    return PritezoAiLanguageCatalog(
        catalogVersion = catalogVersion,
        followAppFallback = fallback,
        languages = languages,
    )
}

/**
 * 从 HTTP 错误 body 的 `error` 字段取网关 JSON error code。
 * body 空 / 非 JSON / 无 `error` 字段 / 非 String → null。
 */
internal fun parseHttpErrorCode(body: String?): String? {
    if (body.isNullOrBlank()) return null
    // Any parse failure is swallowed by runCatching, and a numeric error field fails the cast, so
    // it also gives null.
    return runCatching { (JSONObject(body).opt("error") as? String) }.getOrNull()
}
