/*
 * Sends chat and picture requests through a shared gateway instance and delivers results through
 * callbacks. The picture and postChat entry points check the Azure config, run a task on the IO
 * dispatcher and turn failures into result codes. The two chat paths first post to a configuration
 * endpoint that returns the real target URL, an optional backup URL, and a header and body. They
 * then call that target, retrying once on the backup URL when shouldRetryWithBackupUrl allows it.
 * Streamed replies are read line by line through parseStreamLine. In sendChat, payloads are also
 * merged in a ChoiceAccumulator that decides whether the stream counts as complete.
 */
package com.daltenix.ctc

import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.DirectChatBody
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.base.NetChatBodyResult
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.ctc.uitls.StringUtils.getString
import com.daltenix.tts.*
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject

class ChatPictureGateway {
    companion object {
        /**
         * Built on first access under a lock, so concurrent callers of getInstance all get the
         * same gateway.
         */
        val instanceLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ChatPictureGateway()
        }

        fun getInstance() = instanceLazy
    }

    /**
     * An empty Azure config is reported as Int.MAX_VALUE with an empty message, and no task runs.
     * A cancellation is rethrown so the calling coroutine still sees it.
     */
    suspend fun generatePicture(
        body: ChatPictureRequestBody,
        onResult: (code: Int, msg: String) -> Unit,
        onUpdate: (result: String) -> Unit
    ) {
        val config = ConfigManager.getInstance().getConfig().azureConfig
        if (config.isEmpty()) {
            onResult(Int.MAX_VALUE, "")
            return
        }
        try {
            // The task runs on the IO dispatcher. Any exception it throws, except a cancellation,
            // is reported to onResult as -110 instead of propagating.
            withContext(Dispatchers.IO) {
                PictureGenerationTask(body, onResult, onUpdate, config, this@ChatPictureGateway).execute()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (err: Exception) {
            err.printStackTrace()
            onResult(-110, getString(R.string.task_generation_failed_please_try_again_later))
        }
    }

    /**
     * Follows the same contract as generatePicture, including the Int.MAX_VALUE and -110 codes,
     * but runs PictureCallbackTask in place of PictureGenerationTask.
     */
    suspend fun generatePictureWithCallback(
        body: ChatPictureRequestBody,
        onResult: (code: Int, msg: String) -> Unit,
        onUpdate: (result: String) -> Unit
    ) {
        val config = ConfigManager.getInstance().getConfig().azureConfig
        if (config.isEmpty()) {
            onResult(Int.MAX_VALUE, "")
            return
        }

        try {
            withContext(Dispatchers.IO) {
                PictureCallbackTask(onResult, onUpdate, config, body, this@ChatPictureGateway).run()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (err: Exception) {
            err.printStackTrace()
            onResult(-110, getString(R.string.task_generation_failed_please_try_again_later))
        }
    }

    /**
     * Reports an empty string both when the Azure config is empty and when the task throws, so
     * callers cannot tell these cases apart from the result alone. Cancellation is rethrown.
     */
    suspend fun postChat(body: ChatRequestBody, onResult: (result: String?) -> Unit) {
        LogUtils.log("OverseasGPT postChat->\u53c2\u6570:${JsonUtils2.toJson(body)}")
        val config = ConfigManager.getInstance().getConfig().azureConfig
        if (config.isEmpty()) {
            onResult("")
            return
        }
        try {
            withContext(Dispatchers.IO) {
                ChatPostTask(body, this@ChatPictureGateway, config, onResult).run()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (err: Exception) {
            err.printStackTrace()
            onResult("")
        }
    }


    /**
     * Not a suspend function: every executeAs call returns its value directly, so the calling
     * thread waits through the config request and the target request. Exceptions from the config
     * request, or from a primary failure that is not retried, reach the caller uncaught.
     */
    fun sendDirectChat(body: NetChatBody, callback: IResultCallback) {
        val azureConfig = ConfigManager.getInstance().getConfig().azureConfig
        val systemPrompt = ConfigManager.getInstance().getConfig().aiSystemPrompt
        // A configured system prompt replaces the one in the request parameters
        val finalBody = if (systemPrompt != null) {
            val newParam = body.param.copy(systemPrompt = systemPrompt)
            body.copy(body = newParam)
        } else body

        // The first request only fetches the target description. Its data field is unwrapped by
        // ContentExtractor and parsed as a DirectChatBody holding url and bakUrl.
        val responseJson = ApiClient.post("/service/botwatch/api/thirdReq", DirectConfigRequestConfigurer(azureConfig, finalBody))
            .executeAs(String::class.java)
        val netChatBodyResult = JsonUtils2.fromJson(responseJson, NetChatBodyResult::class.java)
        // Code 90001 is used only for an empty config reply. Every later failure in this method
        // uses 90002.
        if (netChatBodyResult.data.isNullOrEmpty()) {
            LogUtils.logTagged("event=DIRECT_CONFIG_FETCH_FAILED requestId=${body.requestId ?: ""} reason=data_empty", "GPT_SEARCH")
            callback.onFail(90001, "data is NULL"); return
        }
        val responseDataStr = ContentExtractor.extract(netChatBodyResult.data)
        LogUtils.logTagged("event=DIRECT_CONFIG_PARSED requestId=${body.requestId ?: ""} ${summarizeRequest(responseDataStr)}", "GPT_SEARCH")
        val directChatBody = JsonUtils2.fromJson(responseDataStr, DirectChatBody::class.java)

        // Only an explicit stream == true takes the streaming branch. A null flag falls through to
        // the single-response branch, unlike fetchConfigAndStream, where null means streaming.
        if (body.param.stream == true) {
            val requestId = body.requestId ?: ""
            val url = directChatBody.url ?: ""
            val fallbackUrl = directChatBody.bakUrl ?: ""
            LogUtils.logTagged("event=DIRECT_HTTP_REQUEST_START requestId=$requestId endpoint=primary url=${maskUrl(url)}", "GPT_SEARCH")
            val response = try {
                ApiClient.post(url, DirectRequestConfigurer(directChatBody)).executeAs(Response::class.java)
            } catch (error: Exception) {
                // When the backup is not allowed, the primary error propagates out of
                // sendDirectChat. Otherwise the same DirectChatBody is posted once to bakUrl, and
                // a second failure also propagates.
                if (!shouldRetryWithBackupUrl(url, fallbackUrl, error)) throw error
                LogUtils.logTagged("event=DIRECT_HTTP_PRIMARY_HOST_FAILED requestId=$requestId url=${maskUrl(url)} type=${error::class.java.simpleName} message=${redactSecrets(error.message ?: "")} fallbackUrl=${maskUrl(fallbackUrl)}", "GPT_SEARCH")
                LogUtils.logTagged("event=DIRECT_HTTP_FALLBACK_START requestId=$requestId url=${maskUrl(fallbackUrl)}", "GPT_SEARCH")
                ApiClient.post(fallbackUrl, DirectRequestConfigurer(directChatBody)).executeAs(Response::class.java)
            }
            // A null response and a response without a body both end in the same 90002 failure.
            val responseBody = response?.body
            if (responseBody == null) {
                callback.onFail(90002, "response body is NULL"); return
            }
            // Read the response line by line and hand each line to the callback
            responseBody.byteStream().use { stream ->
                BufferedReader(InputStreamReader(stream)).forEachLine { line ->
                    when (val result = parseStreamLine(line, body.requestId ?: "")) {
                        is StreamResult.Payload -> callback.onSuccess(stripSourceMarkers(result.json))
                        is StreamResult.Failure -> callback.onFail(90002, result.message)
                        // In this loop a Failure line does not stop reading. Later payload lines
                        // can still reach onSuccess after onFail, and Done or Cancelled markers
                        // are ignored until the stream ends.
                        StreamResult.Done, StreamResult.Cancelled -> Unit
                    }
                }
            }
            return
        }
        val requestId = body.requestId ?: ""
        val url = directChatBody.url ?: ""
        val fallbackUrl = directChatBody.bakUrl ?: ""
        LogUtils.logTagged("event=DIRECT_HTTP_REQUEST_START requestId=$requestId endpoint=primary url=${maskUrl(url)}", "GPT_SEARCH")
        // A null string result becomes "", which then fails JSON parsing below and is reported as
        // a format error.
        var result = try {
            ApiClient.post(url, DirectRequestConfigurer(directChatBody)).executeAs(String::class.java)
        } catch (error: Exception) {
            if (!shouldRetryWithBackupUrl(url, fallbackUrl, error)) throw error
            LogUtils.logTagged("event=DIRECT_HTTP_PRIMARY_HOST_FAILED requestId=$requestId url=${maskUrl(url)} type=${error::class.java.simpleName} message=${redactSecrets(error.message ?: "")} fallbackUrl=${maskUrl(fallbackUrl)}", "GPT_SEARCH")
            LogUtils.logTagged("event=DIRECT_HTTP_FALLBACK_START requestId=$requestId url=${maskUrl(fallbackUrl)}", "GPT_SEARCH")
            ApiClient.post(fallbackUrl, DirectRequestConfigurer(directChatBody)).executeAs(String::class.java)
        } ?: ""
        // Strip an optional "data:" prefix before parsing
        if (result.startsWith("data:")) {
            // For example, "data: {\"a\":1}" becomes "{\"a\":1}", while a reply without the prefix
            // is only trimmed.
            result = result.removePrefix("data:").trim()
        } else {
            result = result.trim()
        }
        try {
            val jsonObject = JSONObject(result)
            // The request id is stamped into the object under "qid", with a missing id written as
            // an empty string, before markers are stripped and the result is delivered.
            jsonObject.put("qid", body.requestId ?: "")
            val json = jsonObject.toString()
            callback.onSuccess(stripSourceMarkers(json))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail(90002, "response format error")
        }
    }


    /**
     * The phase is updated through the lambda passed down, so a failure is logged with the last
     * phase reached (config_fetch, http_request, http_backup_request or stream_read) and the time
     * since entry. Both cancellation and other exceptions are rethrown after logging.
     */
    suspend fun sendChat(body: NetChatBody, callback: IResultCallback) {
        val requestId = body.requestId ?: ""
        val startNanos = System.nanoTime()
        var phase = "config_fetch"
        try {
            fetchConfigAndStream(body, callback, requestId, startNanos) { phase = it }
        } catch (cancelled: CancellationException) {
            LogUtils.logTagged("event=REQUEST_CANCELLED requestId=$requestId phase=$phase elapsedMs=${elapsedMillis(startNanos)}", "GPT_SEARCH")
            throw cancelled
        } catch (error: Exception) {
            LogUtils.logTagged("event=REQUEST_EXCEPTION requestId=$requestId phase=$phase elapsedMs=${elapsedMillis(startNanos)} type=${error::class.java.simpleName} message=${redactSecrets(error.message ?: "")}", "GPT_SEARCH")
            throw error
        }
    }

    /**
     * Runs the config fetch and the target request in sequence, then hands the response to
     * consumeStream. It checks for cancellation between the blocking steps, so a cancelled job
     * does not start the next network call.
     */
    suspend fun fetchConfigAndStream(
        body: NetChatBody,
        callback: IResultCallback,
        requestId: String,
        startNanos: Long,
        onPhase: (String) -> Unit
    ) {
        val azureConfig = ConfigManager.getInstance().getConfig().azureConfig
        // Only an explicit stream=false selects the aggregated callback mode
        val callbackStreaming = body.param.stream != false
        // The config request always uses body.withStreamEnabled(), whatever the callback mode. The
        // reply is then read line by line in both modes, and aggregation happens locally in
        // consumeStream.
        val configBody = body.withStreamEnabled()

        val configStart = System.nanoTime()
        LogUtils.logTagged(
            "event=CONFIG_FETCH_START requestId=$requestId callbackMode=${if (callbackStreaming) "stream" else "aggregate"}",
            "GPT_SEARCH"
        )
        val rspBodyStr = ApiClient.post(
            "/service/botwatch/api/thirdReq",
            ConfigRequestConfigurer(azureConfig, configBody)
        ).executeAs(String::class.java)
        val netChatBodyResult = JsonUtils2.fromJson(rspBodyStr, NetChatBodyResult::class.java)
        // responseBytes counts the UTF-8 bytes of the raw reply, and a null reply counts as 0.
        LogUtils.logTagged(
            "event=CONFIG_FETCH_END requestId=$requestId elapsedMs=${elapsedMillis(configStart)} responseBytes=${(rspBodyStr ?: "").toByteArray(Charsets.UTF_8).size} hasData=${!netChatBodyResult.data.isNullOrEmpty()}",
            "GPT_SEARCH"
        )
        if (netChatBodyResult.data.isNullOrEmpty()) {
            LogUtils.logTagged("event=CONFIG_FETCH_FAILED requestId=$requestId reason=data_empty", "GPT_SEARCH")
            callback.onFail(90001, "data is NULL"); return
        }
        currentCoroutineContext().ensureActive()
        val dataStr = ContentExtractor.extract(netChatBodyResult.data)
        val dataJson = JSONObject(dataStr)
        val headerObj = dataJson.optJSONObject("header")
        // optString returns "" for absent keys, so a missing url is caught by the check below. A
        // missing bakUrl reaches shouldRetryWithBackupUrl as an empty string.
        val url = dataJson.optString("url")
        val fallbackUrl = dataJson.optString("bakUrl")
        val postBody = dataJson.optString("body")
        LogUtils.logTagged("event=CONFIG_PARSED requestId=$requestId ${summarizeRequest(dataStr)}", "GPT_SEARCH")
        if (headerObj == null || url.isNullOrEmpty()) {
            LogUtils.logTagged("event=CONFIG_INVALID requestId=$requestId hasHeader=${headerObj != null} hasUrl=${url.isNullOrEmpty().not()}", "GPT_SEARCH")
            callback.onFail(90002, "search request config error"); return
        }
        // Only the first entry of the header object is sent. An empty header object makes next()
        // throw, and that exception is logged and rethrown by sendChat.
        val key = headerObj.keys().next()
        val value = headerObj.getString(key)
        currentCoroutineContext().ensureActive()
        onPhase("http_request")
        val httpStart = System.nanoTime()
        val maskedUrl = maskUrl(url)
        LogUtils.logTagged(
            "event=HTTP_REQUEST_START requestId=$requestId endpoint=primary url=$maskedUrl headerName=$key bodyBytes=${postBody.toByteArray(Charsets.UTF_8).size}",
            "GPT_SEARCH"
        )
        // The pair records which endpoint produced the response, so the header log can show
        // primary or backup.
        val (response, requestEndpoint) = try {
            executePost(url, key, value, postBody) to "primary"
        } catch (error: Exception) {
            if (!shouldRetryWithBackupUrl(url, fallbackUrl, error)) throw error
            LogUtils.logTagged(
                "event=HTTP_PRIMARY_HOST_FAILED requestId=$requestId url=${maskUrl(url)} elapsedMs=${elapsedMillis(httpStart)} type=${error::class.java.simpleName} message=${redactSecrets(error.message ?: "")} fallbackUrl=${maskUrl(fallbackUrl)}",
                "GPT_SEARCH"
            )
            currentCoroutineContext().ensureActive()
            onPhase("http_backup_request")
            LogUtils.logTagged("event=HTTP_FALLBACK_START requestId=$requestId url=${maskUrl(fallbackUrl)}", "GPT_SEARCH")
            executePost(fallbackUrl, key, value, postBody) to "backup"
        }
        // A null response is logged with status -1, and the decision on it is left to
        // consumeStream.
        LogUtils.logTagged(
            "event=HTTP_RESPONSE_HEADERS requestId=$requestId endpoint=$requestEndpoint elapsedMs=${elapsedMillis(httpStart)} status=${response?.code ?: -1} successful=${response?.isSuccessful == true} hasBody=${response?.body != null}",
            "GPT_SEARCH"
        )
        onPhase("stream_read")
        consumeStream(response, requestId, callbackStreaming, callback, startNanos)
    }

    /**
     * Posts the body with the single header name and value through PostConfigurer, and returns the
     * raw Response without reading its body.
     */
    fun executePost(url: String, key: String, value: String, body: String): Response? {
        return ApiClient.post(url, PostConfigurer(key, value, body)).executeAs(Response::class.java)
    }

    /**
     * Downloads url into the app files directory under fileName, and returns s unchanged paired
     * with the path built from that directory and name. With the default name the path ends in
     * something like ai_ followed by 32 hex characters and .png.
     */
    suspend fun prepareLocalFile(scope: CoroutineScope, s: String?, url: String, fileName: String = buildRandomFileName("ai")): Pair<String?, String> {
        val cacheDir = AppContextProvider.current().filesDir
        val file = ApiClient.get(url, FileDownloadConfigurer(cacheDir, fileName)).executeAwait(File::class.java)
        val localFile = cacheDir.absolutePath + File.separatorChar + fileName
        return s to localFile
    }

    /**
     * A random UUID with its dashes removed gives 32 hex characters, so prefix "ai" yields "ai_"
     * plus those characters plus ".png".
     */
    fun buildRandomFileName(prefix: String, suffix: String = "png"): String {
        val format = UUID.randomUUID().toString().replace("-", "")
        return "${prefix}_$format.$suffix"
    }

    /**
     * Removes every citation marker of the form 【digits:digits†source】. For example,
     * "see【12:3†source】 here" becomes "see here".
     */
    fun stripSourceMarkers(text: String): String {
        val pattern = Pattern.compile("【\\d+:\\d+†source】")
        val matcher = pattern.matcher(text)
        return matcher.replaceAll("")
    }

    /**
     * Takes over the response: it is closed on the early-cancel and rejection paths, and its body
     * is read to the end of the stream. Results go only to callback; IO and other exceptions are
     * logged and rethrown.
     */
    @Throws(IOException::class)
    suspend fun consumeStream(
        response: Response?,
        requestId: String,
        callbackStreaming: Boolean,
        callback: IResultCallback,
        startNanos: Long
    ) {
        try {
            // The response is closed before rethrowing, so a cancellation that arrives before
            // reading starts does not leave the connection open.
            currentCoroutineContext().ensureActive()
        } catch (cancelled: CancellationException) {
            response?.close()
            throw cancelled
        }
        if (response == null) {
            LogUtils.logTagged("event=RESPONSE_REJECTED requestId=$requestId reason=response_null", "GPT_SEARCH")
            callback.onFail(90002, "response is NULL"); return
        }
        if (!response.isSuccessful) {
            // The status code is read before close() so it can still be logged and reported.
            val code = response.code
            response.close()
            LogUtils.logTagged("event=RESPONSE_REJECTED requestId=$requestId reason=http_error status=$code", "GPT_SEARCH")
            callback.onFail(90002, "search response http error: $code")
            return
        }
        val body = response.body
        if (body == null) {
            response.close()
            LogUtils.logTagged("event=RESPONSE_REJECTED requestId=$requestId reason=body_null", "GPT_SEARCH")
            callback.onFail(90002, "response body is NULL"); return
        }

        // Collects the streamed payloads for validation and the aggregated callback
        val accumulator = ChoiceAccumulator(requestId)
        val streamStart = System.nanoTime()
        // Registers a BodyCloseHandler built from the body on the current Job, for as long as the
        // blocking read runs. The finally block disposes it on every exit.
        val completion = currentCoroutineContext()[Job]?.invokeOnCompletion(BodyCloseHandler(body))
        var lineCount = 0
        var payloadCount = 0
        var payloadBytes = 0L
        try {
            BufferedReader(InputStreamReader(body.byteStream())).use { reader ->
                while (true) {
                    // Checking cancellation before each readLine ends the loop promptly between
                    // lines once the job is cancelled.
                    currentCoroutineContext().ensureActive()
                    val line = reader.readLine() ?: break
                    lineCount++
                    when (val result = parseStreamLine(line, requestId)) {
                        is StreamResult.Payload -> {
                            val payloadSize = result.json.toByteArray(Charsets.UTF_8).size
                            payloadCount++
                            payloadBytes += payloadSize
                            // The first payload is logged with its delay from the start of
                            // reading, measured from streamStart rather than from the request
                            // start.
                            if (payloadCount == 1) {
                                LogUtils.logTagged("event=STREAM_FIRST_PAYLOAD requestId=$requestId elapsedMs=${elapsedMillis(streamStart)} payloadBytes=$payloadSize", "GPT_SEARCH")
                            }
                            // A payload the accumulator cannot merge ends the request with a 90002
                            // failure. Any earlier streamed payloads have already been delivered.
                            if (!accumulator.ingest(result.json)) {
                                LogUtils.logTagged("event=STREAM_FAILED requestId=$requestId reason=payload_merge_error lineCount=$lineCount payloadCount=$payloadCount", "GPT_SEARCH")
                                callback.onFail(90002, "response payload merge error")
                                return
                            }
                            // In stream mode each payload is forwarded before the end-of-stream
                            // checks. A caller can therefore receive onSuccess calls and then an
                            // onFail for an incomplete stream.
                            if (callbackStreaming) callback.onSuccess(stripSourceMarkers(result.json))
                        }
                        is StreamResult.Failure -> {
                            LogUtils.logTagged("event=STREAM_FAILED requestId=$requestId reason=upstream_error message=${redactSecrets(result.message)} lineCount=$lineCount payloadCount=$payloadCount", "GPT_SEARCH")
                            callback.onFail(90002, result.message)
                            return
                        }
                        // Done closes the accumulator but does not break the loop. Reading
                        // continues until readLine returns null.
                        StreamResult.Done -> {
                            accumulator.close()
                            LogUtils.logTagged("event=STREAM_DONE requestId=$requestId elapsedMs=${elapsedMillis(streamStart)} lineCount=$lineCount payloadCount=$payloadCount payloadBytes=$payloadBytes", "GPT_SEARCH")
                        }
                        StreamResult.Cancelled -> Unit
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            LogUtils.logTagged("event=STREAM_CANCELLED requestId=$requestId elapsedMs=${elapsedMillis(streamStart)} lineCount=$lineCount payloadCount=$payloadCount", "GPT_SEARCH")
            throw cancelled
        } catch (error: Exception) {
            // If the job was cancelled while reading, this throws a CancellationException in place
            // of logging a stream exception. Failures caused by cancellation therefore surface as
            // cancellation.
            currentCoroutineContext().ensureActive()
            LogUtils.logTagged("event=STREAM_EXCEPTION requestId=$requestId elapsedMs=${elapsedMillis(streamStart)} type=${error::class.java.simpleName} message=${redactSecrets(error.message ?: "")} lineCount=$lineCount payloadCount=$payloadCount", "GPT_SEARCH")
            throw error
        } finally {
            completion?.dispose()
        }
        LogUtils.logTagged("event=STREAM_EOF requestId=$requestId elapsedMs=${elapsedMillis(streamStart)} lineCount=$lineCount payloadCount=$payloadCount payloadBytes=$payloadBytes completed=${accumulator.isFinished()}", "GPT_SEARCH")

        // After the end of the stream there are three checks in order. No payload gives a format
        // error, a stream not marked finished gives an incomplete error, and in aggregate mode a
        // failed merge gives a merge error.
        if (!accumulator.isParsed()) {
            LogUtils.logTagged("event=STREAM_FAILED requestId=$requestId reason=no_payload", "GPT_SEARCH")
            callback.onFail(90002, "response format error"); return
        }
        if (!accumulator.isFinished()) {
            LogUtils.logTagged("event=STREAM_FAILED requestId=$requestId reason=incomplete", "GPT_SEARCH")
            callback.onFail(90002, "search response incomplete"); return
        }

        // Aggregate mode delivers exactly one onSuccess: the accumulator's merged JSON with source
        // markers stripped.
        if (!callbackStreaming) {
            val aggregated = accumulator.toJson()
            if (aggregated != null) callback.onSuccess(stripSourceMarkers(aggregated))
            else {
                LogUtils.logTagged("event=STREAM_FAILED requestId=$requestId reason=response_merge_error", "GPT_SEARCH")
                callback.onFail(90002, "response merge error"); return
            }
        }
        // The completion log measures time from sendChat's start, not from the stream start, so it
        // covers the config fetch, the request and the reading.
        LogUtils.logTagged("event=REQUEST_COMPLETE requestId=$requestId elapsedMs=${elapsedMillis(startNanos)} callbackMode=${if (callbackStreaming) "stream" else "aggregate"} payloadCount=$payloadCount", "GPT_SEARCH")
    }

}
