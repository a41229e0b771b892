/*
 * Sends text-to-image, image-to-image and image-to-video requests to an image generation service
 * through Retrofit, and attaches a device bearer token to each one. Every public call validates
 * its body first. It then goes through sendAuthorized, which builds an API for the current
 * environment, gets a token from fetchImageToken and unwraps the reply with parseResponse. Tokens
 * are fetched by posting an AES-encrypted device payload, then kept in one shared slot keyed by
 * environment, device, channel and key hash; a 401 clears that slot and retries once. Failures
 * surface as ImageGenerationFailure carrying the business code and request ID.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.ImageDeviceTokenBody
import com.daltenix.eyeEar.data.ImageDeviceTokenData
import com.daltenix.eyeEar.data.ImageDeviceTokenPayload
import com.daltenix.eyeEar.data.ImageGenerationResponse
import com.daltenix.eyeEar.data.ImageToImageBody
import com.daltenix.eyeEar.data.ImageToVideoBody
import com.daltenix.eyeEar.data.ImageToVideoStatusData
import com.daltenix.eyeEar.data.ImageToVideoTaskData
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.TextToImageBody
import com.daltenix.eyeEar.net.ImageGenerationApi
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.tts.ServerSettings
import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Only one instance exists, reached through get(), so the HTTP client, Gson and token cache are
 * shared by all callers.
 */
class ImageGenerationClient private constructor() {
    private val gson = Gson()
    /**
     * Serializes token lookups, so concurrent requests that miss the cache wait for one fetch and
     * then reuse its result instead of each posting to the token endpoint.
     */
    private val tokenMutex = Mutex()

    /**
     * Shared by every Retrofit instance createApi builds; connecting may take up to 30 seconds,
     * reading and writing up to 180 each.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Written inside the mutex by fetchImageToken but cleared without it by sendAuthorized on a
     * 401; Volatile makes either write visible to the next reader.
     */
    @Volatile
    private var cachedToken: CachedToken? = null

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ImageGenerationClient()
        }

        fun get(): ImageGenerationClient {
            return instance
        }
    }

    /**
     * expiresAt is epoch milliseconds; scope is the joined environment, device, channel and
     * key-hash string that a later lookup must match exactly.
     */
    private data class CachedToken(
        val scope: String,
        val token: String,
        val expiresAt: Long
    )

    /**
     * The result type is the data type the textToImage API method wraps, inferred through
     * sendAuthorized; validation errors are thrown before any token or network work.
     */
    suspend fun textToImage(body: TextToImageBody) = run {
        GenerationRequestValidator.validateTextToImage(body)
        sendAuthorized("textToImage") { api, token ->
            api.textToImage(token, body)
        }
    }

    suspend fun imageToImage(body: ImageToImageBody) = run {
        GenerationRequestValidator.validateImageToImage(body)
        sendAuthorized("imageToImage") { api, token ->
            api.imageToImage(token, body)
        }
    }

    suspend fun createImageToVideo(body: ImageToVideoBody): ImageToVideoTaskData {
        GenerationRequestValidator.validateImageToVideo(body)
        // Logs only lengths, sizes and the kind of image source, never the prompt text or image
        // data.
        LogUtils.log(
            "createImageToVideo submit: promptLength=${body.prompt.length}, " +
                "image=${describeImageSource(body.image)}, " +
                "lastFrame=${body.lastFrame?.let { describeImageSource(it) } ?: "none"}, " +
                "size=${body.width}x${body.height}, duration=${body.duration}s, steps=${body.steps}, fps=${body.fps}, " +
                "seed=${body.seed ?: "auto"}",
            "ImageGeneration"
        )
        val result = sendAuthorized("createImageToVideo") { api, token ->
            api.imageToVideo(token, body)
        }
        LogUtils.log(
            "createImageToVideo accepted: taskId=${result.taskId.ifBlank { "empty" }}",
            "ImageGeneration"
        )
        return result
    }

    suspend fun queryImageToVideo(taskId: String): ImageToVideoStatusData {
        // A blank ID fails with IllegalArgumentException before any token is fetched.
        require(taskId.isNotBlank()) { "taskId 不能为空" }
        LogUtils.log("queryImageToVideo start: taskId=$taskId", "ImageGeneration")
        return sendAuthorized("queryImageToVideo[$taskId]") { api, token ->
            api.queryVideoTask(token, taskId)
        }.also { status ->
            LogUtils.log(
                "queryImageToVideo result: taskId=$taskId, " +
                    "responseTaskId=${status.taskId.ifBlank { "empty" }}, " +
                    "status=${status.status.ifBlank { "empty" }}, " +
                    "progress=${status.progress ?: "unknown"}, " +
                    "hasVideo=${status.video != null}, " +
                    "hasPlayUrl=${status.video?.playUrl?.isNotBlank() == true}, " +
                    "fileSize=${status.video?.fileSize ?: "unknown"}, " +
                    "duration=${status.video?.duration ?: "unknown"}",
                "ImageGeneration"
            )
            // The play URL is logged only once the task reports completed with a non-blank URL, so
            // in-progress polls don't log it.
            if (status.status == "completed" && status.video?.playUrl?.isNotBlank() == true) {
                LogUtils.log(
                    "queryImageToVideo completed: taskId=$taskId, playUrl=${status.video?.playUrl}",
                    "ImageGeneration"
                )
            }
        }
    }

    /**
     * Retries only on HTTP 401, and the retry's response is parsed whatever its code, so a second
     * 401 ends in ImageGenerationFailure rather than another retry.
     */
    private suspend fun <T> sendAuthorized(label: String, call: suspend (ImageGenerationApi, String) -> Response<ImageGenerationResponse<T>>): T {
        // A fresh API per call picks up the current debug or production base URL, which getBaseUrl
        // reads from settings each time.
        val api = createApi()
        val startTime = System.currentTimeMillis()
        LogUtils.log(
            "$label request started, environment=${if (AppConfig.settingsStore.get().isDebugMode()) "debug" else "production"}",
            "ImageGeneration"
        )
        val response = call(api, "Bearer ${fetchImageToken(api)}")
        logResponse(label, response, startTime)
        if (response.code() != 401) {
            return parseResponse(response)
        }

        LogUtils.log("$label received HTTP 401, clear cached token and retry once", "ImageGeneration", true)
        // Dropping the cache makes fetchImageToken post for a new token instead of returning the
        // rejected one.
        cachedToken = null
        val retryResponse = call(api, "Bearer ${fetchImageToken(api)}")
        // startTime is reused, so the logged elapsed time covers both attempts.
        logResponse("$label retry", retryResponse, startTime)
        return parseResponse(retryResponse)
    }

    private suspend fun fetchImageToken(api: ImageGenerationApi): String {
        return tokenMutex.withLock {
            val keyResult: KeyResult = AppConfig.settingsStore.get().getKeyResult()
            // Takes the first non-blank value of mac, then deviceUnique, then deviceId.
            val deviceId = keyResult.mac.ifBlank { keyResult.deviceUnique }.ifBlank { keyResult.deviceId }
            val channel = keyResult.channel
            val aesKey = keyResult.aesKey ?: ""
            // These checks throw IllegalArgumentException before any network call when the stored
            // settings are incomplete.
            require(deviceId.isNotBlank()) { "图片生成认证失败：设备标识为空，请先初始化 SDK" }
            require(channel.isNotBlank()) { "图片生成认证失败：channel 为空，请先初始化 SDK" }
            require(aesKey.isNotBlank()) { "图片生成认证失败：AES 密钥为空，请确认设备已开通生成能力" }

            // A cached token is only valid for the same environment, device, channel and key
            val scope = listOf(
                getBaseUrl(),
                deviceId,
                channel,
                sha256Hex(aesKey)
            ).joinToString("|")
            val now = System.currentTimeMillis()
            // Reuse the cached token while more than a minute of it is left
            cachedToken?.takeIf { it.scope == scope && it.expiresAt - now > 60_000 }?.let {
                LogUtils.log(
                    "image generation token cache hit, remaining=${(it.expiresAt - now) / 1000}s",
                    "ImageGeneration"
                )
                return@withLock it.token
            }

            LogUtils.log(
                "image generation token request started: channel=$channel, deviceId=${maskSecret(deviceId)}",
                "ImageGeneration"
            )
            val tokenStart = System.currentTimeMillis()
            // The payload carries the device, the channel and the current time, encrypted with the
            // device AES key; the channel is also passed to fetchDeviceToken on its own.
            val encrypted = AesPayloadEncryptor.encrypt(
                ImageDeviceTokenPayload(
                    deviceId,
                    channel,
                    now
                ),
                aesKey,
                gson
            )
            val tokenResponse = api.fetchDeviceToken(channel, ImageDeviceTokenBody(encrypted))
            logResponse("getImageDeviceToken", tokenResponse, tokenStart)
            val tokenData: ImageDeviceTokenData = parseResponse(tokenResponse)
            require(tokenData.deviceToken.isNotBlank()) { "图片生成认证失败：服务端未返回 deviceToken" }

            // An absolute expiresAt wins only when it lies in the future; otherwise expiresIn
            // seconds, at least 60, are added to now. For example, expiresAt 0 and expiresIn 30
            // give now + 60000 ms. Reuse needs more than 60 seconds left, so such a token is
            // fetched again on the next call.
            val expiresAt = tokenData.expiresAt.takeIf { it > now }
                ?: (now + tokenData.expiresIn.coerceAtLeast(60) * 1000)
            cachedToken = CachedToken(
                scope = scope,
                token = tokenData.deviceToken,
                expiresAt = expiresAt
            )
            LogUtils.log(
                "image generation token ready, remaining=${(expiresAt - now) / 1000}s",
                "ImageGeneration"
            )
            tokenData.deviceToken
        }
    }

    /**
     * Failed responses are logged with the error flag set, and the request ID shows as none when
     * the header is absent.
     */
    private fun logResponse(label: String, response: retrofit2.Response<*>, startTime: Long) {
        val requestId = response.headers()["X-Request-Id"].orEmpty()
        LogUtils.log(
            "$label response: http=${response.code()}, successful=${response.isSuccessful}, " +
                "elapsed=${System.currentTimeMillis() - startTime}ms, requestId=${requestId.ifBlank { "none" }}",
            "ImageGeneration",
            !response.isSuccessful
        )
    }

    /**
     * A data URL logs as dataUrl with its length, an http or https link as remoteUrl, and anything
     * else is treated as base64.
     */
    private fun describeImageSource(value: String): String {
        return when {
            value.startsWith("data:", ignoreCase = true) -> "dataUrl(${value.length} chars)"
            value.startsWith("http://", ignoreCase = true) ||
                value.startsWith("https://", ignoreCase = true) -> "remoteUrl"
            else -> "base64(${value.length} chars)"
        }
    }

    private fun <T> parseResponse(response: Response<ImageGenerationResponse<T>>): T {
        val requestId = response.headers()["X-Request-Id"]
        val body = response.body()
        val data = body?.data
        // Success needs all four: a 2xx HTTP code, a parsed body, a business code of 200 and
        // non-null data. An HTTP 200 reply whose body code is 500 still throws.
        if (response.isSuccessful && body != null && body.code == 200 && data != null) {
            return data
        }

        // Any failure reading or parsing the error body yields null, so the fallbacks below still
        // produce a code and a message.
        val errorBody = runCatching {
            gson.fromJson(
                response.errorBody()?.charStream(),
                ImageGenerationResponse::class.java
            )
        }.getOrNull()
        // A zero code counts as missing. For example, HTTP 502 with no body and an unparsable
        // error body gives code 502.
        val code = body?.code?.takeIf { it != 0 }
            ?: errorBody?.code?.takeIf { it != 0 }
            ?: response.code()
        // The message falls back from the body msg to the error-body msg to the HTTP reason
        // phrase, then to a fixed text when that is blank.
        val message = body?.msg
            ?: errorBody?.msg
            ?: response.message().ifBlank { "图片生成服务请求失败" }
        val requestSuffix = if (requestId.isNullOrBlank()) "" else "（Request ID：$requestId）"
        LogUtils.log(
            "image generation request failed: http=${response.code()}, businessCode=$code, " +
                "message=$message, requestId=${requestId ?: "none"}",
            "ImageGeneration",
            true
        )
        throw ImageGenerationFailure("$message$requestSuffix", code, requestId)
    }

    /**
     * Only this 64-character lowercase hex digest enters the cache scope, so a changed key changes
     * the scope without the key itself being stored.
     */
    private fun sha256Hex(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun maskSecret(value: String): String {
        // For example, ABCDEF12 becomes AB***12; values of four characters or fewer show only
        // asterisks.
        if (value.length <= 4) return "****"
        return "${value.take(2)}***${value.takeLast(2)}"
    }

    private fun getBaseUrl(): String {
        return if (AppConfig.settingsStore.get().isDebugMode()) {
            ServerSettings.url("https://test-api.imagegen.example/thrid/")
        } else {
            ServerSettings.url("https://api.imagegen.example/thrid/")
        }
    }

    private fun createApi(): ImageGenerationApi {
        return Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ImageGenerationApi::class.java)
    }
}
