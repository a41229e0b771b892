/*
 * Sends a diet-plan request as a JSON POST and turns the reply into an AiDietPlanReport delivered
 * through an RxJava Single. dietPlan checks the device MAC set on the instance and picks the URL.
 * The URL is the gateway base from params or else the configured endpoint. It builds the body with
 * buildBody and enqueues the call on a client copied from the caller's with a 90-second read
 * timeout. The body is read and closed, then parseResponse maps it to a report or an
 * AiOperationException. Network IOExceptions become code -1001, and any other throwable becomes
 * Int.MIN_VALUE.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.AiDietPlanAbility
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiDietPlanParams
import com.pritezo.aikit.model.AiDietPlanReport
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import io.reactivex.rxjava3.core.Single
import java.io.IOException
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
 * 饮食计划能力实现：POST 到 /v1/health/diet-plan（或 [PritezoChannelConfig.dietPlanEndpoint]）。
 * 须先回填 deviceMac 与可选 appKey。
 */
internal class InternalAiDietPlanAbility(baseClient: OkHttpClient) : AiDietPlanAbility {

    /** 基于 [baseClient] 的专属客户端，使用更长的读超时。 */
    private val httpClient: OkHttpClient =
        baseClient.newBuilder()
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

    /** 手环 MAC，打进 X-Device-Mac 头。 */
    @Volatile var deviceMac: String? = null
    /** 可选 appKey，透传 X-App-Key。 */
    @Volatile var appKey: String? = null

    override fun dietPlan(params: AiDietPlanParams): Single<AiDietPlanReport> =
        Single.create { emitter ->
            val mac = deviceMac
            // Reading the volatile field once into mac keeps the check and the X-Device-Mac header
            // on the same value; a null or blank MAC fails with code 400 before any request is
            // built.
            if (mac.isNullOrBlank()) {
                emitter.tryOnError(
                    AiOperationException("not initialized: device mac is blank", code = 400)
                )
                return@create
            }

            // Whitespace and trailing slashes are stripped, so a base of "x/api//" yields
            // "x/api/v1/health/diet-plan"; a null or blank base falls back to dietPlanEndpoint.
            val base = params.gatewayBaseUrl?.trim()?.trimEnd('/')?.ifBlank { null }
            val url = if (base != null) "$base/v1/health/diet-plan" else PritezoChannelConfig.dietPlanEndpoint

            // The request id is the first 16 hex characters of a random UUID with its dashes
            // removed; it is sent as X-Request-Id and ties the start, success and failure log
            // lines together.
            val rid = UUID.randomUUID().toString().replace("-", "").take(16)
            val request = Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, buildBody(params).toString()))
                .header("X-Device-Mac", mac)
                .header("X-Request-Id", rid)
                .apply { appKey?.takeIf { it.isNotBlank() }?.let { header("X-App-Key", it) } }
                .build()

            // 仅记录 host/path/rid，不输出报文
            Timber.tag(TAG).i("diet plan start host=${request.url.host} path=${request.url.encodedPath} rid=$rid")
            val startedAt = System.nanoTime()

            val call = httpClient.newCall(request)
            // Disposing the Single cancels the call, and the onFailure that follows is dropped by
            // the isCanceled check below.
            emitter.setCancellable { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // 已取消的请求不上报错误
                    if (call.isCanceled()) return
                    Timber.tag(TAG).w(e, "diet plan network fail rid=$rid")
                    emitter.tryOnError(
                        AiOperationException("diet plan network fail", e, -1001)
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        // response.use closes the body even when string() throws; that IOException
                        // is caught by runCatching and mapped below to code -1001.
                        val body = response.use { it.body?.string() }   // use{} 必关连接；string() 为 IO
                        parseResponse(response.code, body)            // 纯函数，无 IO
                    }
                    result.onSuccess { report ->
                        val ms = (System.nanoTime() - startedAt) / 1_000_000
                        Timber.tag(TAG).i("diet plan success rid=$rid costMs=$ms ms")
                        emitter.onSuccess(report)
                    }
                    result.onFailure { e ->
                        // 失败只记录 message（不输出报文），再分类抛型
                        Timber.tag(TAG).w("diet plan fail rid=$rid: ${e.message}")
                        // An AiOperationException raised by parseResponse keeps its own code;
                        // tryOnError does nothing if the Single is already disposed.
                        emitter.tryOnError(
                            when (e) {
                                is AiOperationException -> e
                                is IOException -> AiOperationException("diet plan read fail", e, -1001)
                                else -> AiOperationException("diet plan unexpected fail", e, Int.MIN_VALUE)
                            }
                        )
                    }
                }
            })
        }

    internal companion object {
        private const val TAG = "Pritezo#DietPlan"
        private val JSON_MEDIA_TYPE: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        private const val READ_TIMEOUT_SECONDS = 90L

        /** 把 [AiDietPlanParams] 组装成 `{ "language", "data": {...} }`。 */
        internal fun buildBody(params: AiDietPlanParams): JSONObject {
            val data = JSONObject()
                .put("gender", params.gender)
                .put("age", params.age)
                .put("height", params.height)
                .put("weight", params.weight)
                .put("target_weight", params.targetWeight)
                .put("weight_loss_cycle", params.weightLossCycle)
            params.allergies?.takeIf { it.isNotBlank() }?.let { data.put("allergies", it) }
            params.dislikedFoods?.takeIf { it.isNotBlank() }?.let { data.put("disliked_foods", it) }
            params.preferredCuisine?.takeIf { it.isNotBlank() }?.let { data.put("preferred_cuisine", it) }
            // extras 扩展字段：仅当 key 不与已有字段重名时补入（不覆盖确定字段），原样转出。
            for ((k, v) in params.extras) {
                // Extras never overwrite a field already set: an "age" entry in extras is ignored
                // because age came from params, and an extras "allergies" is ignored only when
                // params.allergies was non-blank.
                if (!data.has(k)) data.put(k, v)
            }
            return JSONObject()
                .put("language", params.language)
                .put("data", data)
        }

        /**
         * 解析响应体：
         * - 空体或非 JSON → AiOperationException("diet plan http <httpCode>", httpCode)；
         * - `code`（缺省取 httpCode）非 0 → AiOperationException(message, code)；
         * - `plan` 缺失/空 → 抛错（1003）；
         * - 否则取 plan（JSON 字符串原样回传）+ remaining(int，必填) + advice(可空串)。
         */
        internal fun parseResponse(httpCode: Int, body: String?): AiDietPlanReport {
            // A null, blank or non-JSON body throws with the HTTP status as its code, e.g. a 502
            // with an HTML page gives "diet plan http 502" and code 502.
            val json = body?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: throw AiOperationException("diet plan http $httpCode", code = httpCode)

            // 业务码：code == 0 ⇒ success；无 code 字段时以 httpCode 兜底。
            val code = json.optInt("code", httpCode)
            // Without a code field the HTTP status stands in, so a 200 reply lacking code fails
            // with code 200; only an explicit code of 0 passes.
            if (code != 0) {
                throw AiOperationException(json.optString("message", "diet plan fail"), code = code)
            }

            // plan must be a non-empty JSON array; optJSONArray returns null for an object or
            // string, so those fail here with 1003 as well.
            val plan = json.optJSONArray("plan")
            if (plan == null || plan.length() == 0) {
                throw AiOperationException("diet plan: plan missing or empty", code = 1003)
            }
            // remaining(int) 必填；advice(string) 可空串。
            val remaining = runCatching { json.getInt("remaining") }.getOrElse {
                throw AiOperationException("diet plan: remaining missing or invalid", code = 1003)
            }
            // planJson is the plan array re-serialized by toString, and a missing advice becomes
            // the empty string.
            return AiDietPlanReport(
                advice = json.optString("advice", ""),
                planJson = plan.toString(),
                remaining = remaining,
            )
        }
    }
}
