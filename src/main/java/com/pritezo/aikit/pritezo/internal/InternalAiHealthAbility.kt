/*
 * Sends a health-analysis request to a gateway over HTTP and turns the JSON reply into a typed
 * report, delivered as an RxJava Single. The class holds the device MAC and app key, and the MAC
 * must be set before analyze is subscribed. analyze builds the payload with buildBody and enqueues
 * it on a client with a longer read timeout. It then passes the status and body to parseResponse,
 * which checks the envelope code, the remaining count and the exact field set for the requested
 * analysis type. Failures reach the subscriber as AiOperationException: -1001 for network or read
 * errors, 1003 for malformed reports, and gateway or HTTP codes otherwise.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.AiHealthAbility
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiHealthAnalysisType
import com.pritezo.aikit.model.AiHealthAnalyzeParams
import com.pritezo.aikit.model.AiHealthMetric
import com.pritezo.aikit.model.AiHealthMetricKey
import com.pritezo.aikit.model.AiHealthRange
import com.pritezo.aikit.model.AiHealthReport
import com.pritezo.aikit.model.AiHealthRiskLevel
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * Internal implementation of [AiHealthAbility].
 */
internal class InternalAiHealthAbility(baseClient: OkHttpClient) : AiHealthAbility {

    /**
     * Derived from the caller's client through newBuilder, so it keeps that client's configuration
     * but allows up to READ_TIMEOUT_SECONDS per read.
     */
    private val httpClient: OkHttpClient = baseClient.newBuilder()
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so a value set on one thread is seen by analyze on another. A null or blank value
     * makes every analyze call fail with code 400 before any request is made.
     */
    @Volatile
    var deviceMac: String? = null

    /**
     * Optional. It is sent as X-App-Key only when non-blank, and the request goes out without it
     * otherwise.
     */
    @Volatile
    var appKey: String? = null

    /**
     * The Single is cold, so each subscription builds and sends its own request with a fresh
     * request id.
     */
    override fun analyze(params: AiHealthAnalyzeParams): Single<AiHealthReport> {
        return Single.create { emitter ->
            val mac = deviceMac
            if (mac.isNullOrBlank()) {
                emitter.tryOnError(
                    AiOperationException("not initialized: device mac is blank", code = 400),
                )
                return@create
            }
            // Trailing slashes are trimmed, so bases ending in "/api/" and "/api" both give
            // ".../api/v1/health/analyze". A null or blank base falls back to the channel's
            // configured endpoint.
            val baseUrl = params.gatewayBaseUrl?.trim()?.trimEnd('/')
            val url = if (baseUrl.isNullOrBlank()) {
                PritezoChannelConfig.healthAnalyzeEndpoint
            } else {
                "$baseUrl/v1/health/analyze"
            }
            // A UUID string without dashes has 32 hex characters, and the first 16 are kept. The
            // id is sent as a header and appears in every log line for this call.
            val requestId = UUID.randomUUID().toString().replace("-", "").take(16)
            val requestBuilder = Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, buildBody(params).toString()))
                .header("X-Device-Mac", mac)
                .header("X-Request-Id", requestId)
            val key = appKey
            if (!key.isNullOrBlank()) {
                requestBuilder.header("X-App-Key", key)
            }
            val request = requestBuilder.build()
            // Logs only the host and path, not the headers carrying the MAC or key.
            Timber.tag(TAG).i("health analyze start host=${request.url.host} path=${request.url.encodedPath} type=${params.type.code} rid=$requestId")
            val startedAt = System.nanoTime()
            val call = httpClient.newCall(request)
            // Disposing the subscription cancels the in-flight HTTP call.
            emitter.setCancellable { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // A cancelled call still reports through onFailure, so it is ignored here
                        // and no error reaches a disposed subscriber.
                        if (call.isCanceled()) return
                        Timber.tag(TAG).w(e, "health analyze network fail rid=$requestId")
                        emitter.tryOnError(AiOperationException("health analyze network fail", e, code = -1001))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val result = runCatching {
                            // use closes the response even if reading the body throws. Any
                            // IOException from the read is caught by runCatching and mapped below.
                            val body = response.use { it.body?.string() }
                            parseResponse(response.code, body, params.type)
                        }
                        result.onSuccess {
                            // Elapsed time comes from nanoTime and is converted to milliseconds by
                            // integer division.
                            val costMs = (System.nanoTime() - startedAt) / 1_000_000
                            Timber.tag(TAG).i("health analyze success rid=$requestId costMs=$costMs ms")
                            emitter.onSuccess(it)
                        }
                        result.onFailure { throwable ->
                            Timber.tag(TAG).w("health analyze fail rid=$requestId: ${throwable.message}")
                            // Exceptions raised by parseResponse pass through with their own code.
                            // An IOException while reading the body becomes -1001, and anything
                            // else becomes Int.MIN_VALUE.
                            emitter.tryOnError(
                                when (throwable) {
                                    is AiOperationException -> throwable
                                    is IOException -> AiOperationException(
                                        "health analyze read fail",
                                        throwable,
                                        code = -1001,
                                    )
                                    else -> AiOperationException(
                                        "health analyze unexpected fail",
                                        throwable,
                                        code = Int.MIN_VALUE,
                                    )
                                },
                            )
                        }
                    }
                },
            )
        }
    }

    companion object {
        private const val TAG = "Pritezo#Health"
        private const val READ_TIMEOUT_SECONDS = 90L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
        /**
         * Names owned by the typed fields of the data object. Extras using any of these names are
         * dropped so they cannot overwrite typed values.
         */
        private val FIXED_DATA_KEYS = setOf(
            "gender",
            "age",
            "height",
            "weight",
            "date",
            "step",
            "sleep",
            "heart_rate",
            "blood_oxygen",
            "hrv",
            "stress",
            "blood_pressure",
            "temperature",
        )

        /**
         * Produces an object with analysis_type, language and a data object. Typed fields are
         * written first, then the optional nested objects, then the extras. With org.json, putting
         * a null value leaves the key out, so absent ranges or fields are omitted instead of sent
         * as null.
         */
        internal fun buildBody(params: AiHealthAnalyzeParams): JSONObject {
            val data = params.data
            val dataJson = JSONObject()
                .put("gender", data.gender)
                .put("age", data.age)
                .put("height", data.height)
                .put("weight", data.weight)
                .put("date", data.date)
                .put("step", data.step)
                .put("heart_rate", data.heartRate.toJson())
                .put("blood_oxygen", data.bloodOxygen.toJson())
                .put("stress", data.stress.toJson())
            // Each optional group such as sleep, hrv, blood pressure or temperature is added only
            // when present. Inside it, every sub-field is written as given.
            data.sleep?.let {
                dataJson.put(
                    "sleep",
                    JSONObject()
                        .put("duration_minutes", it.durationMinutes)
                        .put("deep_minutes", it.deepMinutes)
                        .put("deep_percent", it.deepPercent)
                        .put("light_minutes", it.lightMinutes)
                        .put("light_percent", it.lightPercent)
                        .put("rem_minutes", it.remMinutes)
                        .put("rem_percent", it.remPercent)
                        .put("awake_count", it.awakeCount),
                )
            }
            data.hrv?.let {
                dataJson.put(
                    "hrv",
                    JSONObject()
                        .put("min", it.min)
                        .put("max", it.max)
                        .put("avg", it.avg)
                        .put("baseline_min", it.baselineMin)
                        .put("baseline_max", it.baselineMax)
                        .put("type", it.type),
                )
            }
            data.bloodPressure?.let {
                dataJson.put(
                    "blood_pressure",
                    JSONObject()
                        .put("systolic", it.systolic.toJson())
                        .put("diastolic", it.diastolic.toJson()),
                )
            }
            data.temperature?.let {
                dataJson.put(
                    "temperature",
                    JSONObject()
                        .put("body", it.body.toJson())
                        .put("wrist", it.wrist.toJson()),
                )
            }
            // Extras go in last. JSONObject.wrap converts collections, maps and arrays into their
            // JSON forms.
            for ((key, value) in data.extras) {
                if (key !in FIXED_DATA_KEYS) {
                    dataJson.put(key, JSONObject.wrap(value))
                }
            }
            return JSONObject()
                .put("analysis_type", params.type.code)
                .put("language", params.language)
                .put("data", dataJson)
        }

        /**
         * A null range yields null, which makes the enclosing put omit the key.
         */
        private fun AiHealthRange?.toJson(): JSONObject? =
            this?.let { JSONObject().put("min", it.min).put("max", it.max).put("avg", it.avg) }

        internal fun parseResponse(
            httpCode: Int,
            body: String?,
            type: AiHealthAnalysisType,
        ): AiHealthReport {
            // A blank or unparsable body fails with the HTTP status as code. For example, a 502
            // with an HTML body becomes code 502.
            val envelope = body.takeIf { !it.isNullOrBlank() }?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            if (envelope == null) throw AiOperationException("health analyze http $httpCode", code = httpCode)

            // When the code field is missing, the HTTP status stands in. So a 200 reply without a
            // code gives 200, which is not 0, and fails with code 200.
            val gatewayCode = envelope.optInt("code", httpCode)
            if (gatewayCode != 0) {
                throw AiOperationException(
                    envelope.optString("message", "health analyze fail"),
                    code = gatewayCode,
                )
            }
            val content = envelope.optJSONObject("content") ?: invalid("content missing")
            val remaining = envelope.opt("remaining")
            // Only an integer-typed value passes. A number that parsed as a double, such as 3.0,
            // is rejected.
            if (remaining !is Int && remaining !is Long) invalid("remaining must be integer")
            val remainingLong = (remaining as Number).toLong()
            // Accepted range is -1 through Int.MAX_VALUE. For example, -1 is kept, while -2 or
            // 3000000000 fails with 1003.
            if (remainingLong !in -1L..Int.MAX_VALUE.toLong()) invalid("remaining out of range")
            val safeRemaining = remainingLong.toInt()

            return when (type) {
                AiHealthAnalysisType.ANALYSIS -> {
                    // The content keys must match this set exactly. A missing or extra key both
                    // fail.
                    requireKeys(content, setOf("riskLevel", "metrics", "summary", "disclaimer"))
                    val riskValue = requireString(content, "riskLevel")
                    // The string is matched against each enum constant's value, and any unmatched
                    // string is rejected.
                    val riskLevel = AiHealthRiskLevel.values().find { it.value == riskValue }
                        ?: invalid("riskLevel invalid")
                    val metricsJson = content.optJSONArray("metrics") ?: invalid("metrics must be array")
                    val seen = mutableSetOf<AiHealthMetricKey>()
                    // The array length is passed only as the list's initial capacity.
                    val metrics = buildList(metricsJson.length()) {
                        for (i in 0 until metricsJson.length()) {
                            val item = metricsJson.optJSONObject(i) ?: invalid("metric must be object")
                            requireKeys(item, setOf("key", "title", "content"))
                            val keyValue = requireString(item, "key")
                            val key = AiHealthMetricKey.values().find { it.value == keyValue }
                                ?: invalid("metric key invalid")
                            // add returns false for a key already seen. So two metrics sharing a
                            // key fail the whole report instead of one being kept.
                            if (!seen.add(key)) invalid("duplicate metric key")
                            add(AiHealthMetric(key, requireString(item, "title"), requireString(item, "content")))
                        }
                    }
                    AiHealthReport.Analysis(
                        riskLevel = riskLevel,
                        metrics = metrics,
                        summary = requireString(content, "summary"),
                        disclaimer = requireString(content, "disclaimer"),
                        remaining = safeRemaining,
                    )
                }
                AiHealthAnalysisType.ADVICE -> {
                    // The advice fields use capitalised names, and as with analysis, the key set
                    // must match exactly.
                    requireKeys(content, setOf("Steps", "Sleep", "HeartRate", "BloodOxygen", "Conclusion"))
                    AiHealthReport.Advice(
                        steps = requireString(content, "Steps"),
                        sleep = requireString(content, "Sleep"),
                        heartRate = requireString(content, "HeartRate"),
                        bloodOxygen = requireString(content, "BloodOxygen"),
                        conclusion = requireString(content, "Conclusion"),
                        remaining = safeRemaining,
                    )
                }
            }
        }

        /**
         * The keys are compared as sets, so order does not matter but missing or extra keys both
         * fail.
         */
        private fun requireKeys(value: JSONObject, keys: Set<String>) {
            if (value.keys().asSequence().toSet() != keys) invalid("report fields do not match request type")
        }

        /**
         * Non-string values, such as the number 5, fail just like blank strings and missing keys.
         */
        private fun requireString(value: JSONObject, key: String): String =
            (value.opt(key) as? String)?.takeIf { it.isNotBlank() } ?: invalid("$key missing or invalid")

        /**
         * The Nothing return type lets callers use it after an elvis operator or as a standalone
         * guard. Every validation failure shares code 1003.
         */
        private fun invalid(message: String): Nothing =
            throw AiOperationException("health analyze: $message", code = 1003)
    }
}
