/*
 * Sends chat and image-recognition requests in two hops. A first POST to a fixed relay path
 * carries the ak and sn query parameters from the Azure config and returns an encoded data field;
 * StringUtils2.decodeData turns that field into a JSON description of the real target request, and
 * a second request then goes to that target. One ChatApi per process is built lazily, and building
 * it configures ApiClient once with the base URL chosen by the debug flag. Replies reach the
 * caller through IResultCallback or a String lambda, and streamed replies produce one callback per
 * usable line.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.DirectChatBody
import com.daltenix.eyeEar.data.FAIL_CODE_90001
import com.daltenix.eyeEar.data.FAIL_CODE_90002
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.NetChatBodyResult
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.RecognitionImagePostBody
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.net.ApiClient
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.eyeEar.utils.StringUtils2
import com.daltenix.tts.ServerSettings
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Proxy

class ChatApi private constructor() {

    /**
     * Recomputed and logged on every read, but only createClient reads it, so the debug or product
     * URL is fixed when get() is first called; toggling isDebug later does not reconfigure
     * ApiClient.
     */
    private val baseUrl: String
        get() {
            return if (AppConfig.settings.get().isDebug) {
                LogUtils.log("debug url", "ChatApi")
                ServerSettings.url("http://test-api.service.example")
            }
            else {
                LogUtils.log("product url", "ChatApi")
                ServerSettings.url("https://api.service.example")
            }
        }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so createClient runs at most once even if
         * several threads call get() together.
         */
        private val instance: ChatApi by lazy {
            ChatApi().apply { createClient() }
        }

        fun get(): ChatApi = instance
    }

    /**
     * Sets 5-minute connect, read and write timeouts as the shared defaults. The logging
     * interceptor is at level NONE, so it logs nothing. NO_PROXY makes requests ignore any system
     * proxy setting.
     */
    private fun createClient() {
        ApiClient.configure(baseUrl) {
            connectTimeout(5, java.util.concurrent.TimeUnit.MINUTES)
                .readTimeout(5, java.util.concurrent.TimeUnit.MINUTES)
                .writeTimeout(5, java.util.concurrent.TimeUnit.MINUTES)

            val loggingInterceptor =
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }
            addInterceptor(loggingInterceptor)

            proxy(Proxy.NO_PROXY)
        }
    }

    // 先请求中转接口获取目标地址与请求头，再请求目标接口
    fun sendChat(thebody: NetChatBody, callback: IResultCallback) {
        // Read again on every call, so a changed ak or sn takes effect on the next request.
        var azureConfig = AppConfig.settings.get().configData().azureConfig

        // use closes the relay response. A non-2xx status throws IOException out of sendChat
        // without calling the callback, and a missing body yields a null resultString.
        val resultString =
            ApiClient
                .newRequest("/service/botwatch/api/thirdReq") {
                    addQueryParam("ak", azureConfig.ak)
                    addQueryParam("sn", azureConfig.sn)
                    setJsonBody(Gson().toJson(thebody))
                }.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}")
                    response.body?.string()
                }

        var netChatData = GsonUtils.fromJson(resultString, NetChatBodyResult::class.java)

        if (netChatData.data.isNullOrEmpty()) {
            callback.onFail(FAIL_CODE_90001, "data is NULL")
            return
        }

        LogUtils.log("待解析数据:" + netChatData.data)

        // The decoded text must be a JSON object holding a header object and url and body strings,
        // which the next lines pull out.
        val originStr = StringUtils2.decodeData(netChatData.data)
        LogUtils.log("解析数据完成")

        val jsonObject = JSONObject(originStr)
        val header = jsonObject.optJSONObject("header")
        // optString returns an empty string when the key is absent, so the isNullOrEmpty check
        // below catches a missing url.
        val cUrl = jsonObject.optString("url")
        val cBody = jsonObject.optString("body")
        LogUtils.log("解析数据完成")

        // A missing header or url ends the call with onFail.
        if (header == null || cUrl.isNullOrEmpty()) {
            callback.onFail(FAIL_CODE_90002, "response format error")
            return
        }

        // Only the first key returned by the header's key iterator is forwarded. For example, with
        // {"k1":"a","k2":"b"}, just one of the two entries becomes a request header.
        var headerName = header.keys().next()
        val headerValue = header.getString(headerName)

        // Overrides the shared timeouts for this request only: 1 minute to connect and 10 minutes
        // to read or write.
        val resultResponse =
            ApiClient.newRequest(cUrl) {
                addHeader(headerName, headerValue)
                configureClient {
                    connectTimeout(1, java.util.concurrent.TimeUnit.MINUTES)
                    writeTimeout(10, java.util.concurrent.TimeUnit.MINUTES)
                    readTimeout(10, java.util.concurrent.TimeUnit.MINUTES)
                }
                // trimIndent strips the common leading indentation and any blank first and last
                // lines from the body text before it is sent.
                setJsonBody(cBody.trimIndent())
            }.execute()

        val body = resultResponse?.body

        if (body == null) {
            callback.onFail(FAIL_CODE_90002, "response body is NULL")
            return
        }

        // Only an explicit false takes the single-reply path. A null stream value fails the ==
        // false test and is read line by line. For example, stream = null goes to the else branch.
        if (thebody.param.stream == false) {
            val json = body.string()
            // A null requestId is passed as an empty string. If the whole reply cannot be
            // converted, the caller gets onFail.
            val result = ChatChunkConverter.convertLine(json, thebody.requestId ?: "")

            if (result != null) {
                callback.onSuccess(removeSourceMarkers(result))
            } else {
                callback.onFail(FAIL_CODE_90002, "response format error")
            }
        } else {
            // Each line goes through ChatChunkConverter. Lines that convert to null are dropped
            // silently, so a stream never ends in onFail. use closes the byte stream after the
            // last line.
            body.byteStream().use { byteStream ->
                BufferedReader(InputStreamReader(byteStream)).forEachLine { line ->
                    val result = ChatChunkConverter.convertLine(line, thebody.requestId ?: "")

                    if (result != null) {
                        callback.onSuccess(removeSourceMarkers(result))
                    }
                }
            }
        }
    }

    /**
     * Removes every match of the pattern. For example, "see【4:0†source】 now" becomes "see now"
     * with the two spaces kept. The pattern is compiled again on each call.
     */
    fun removeSourceMarkers(text: String): String {
        // 使用正则表达式匹配并移除【数字:数字†source】
        val pattern = java.util.regex.Pattern.compile("【\\d+:\\d+†source】")
        return pattern.matcher(text).replaceAll("")
    }

    /**
     * Uses the same relay hop as sendChat, but maps the decoded text onto DirectChatBody and lets
     * DirectChatPostAction build the target request. No header or url check is made here, and a
     * null url is sent as an empty string.
     */
    fun sendDirectChat(
        body: NetChatBody,
        callback: IResultCallback,
    ) {
        // 1. 获取 Azure 配置
        var azureConfig = AppConfig.settings.get().configData().azureConfig

        // 2. 发起网络请求
        val resultString =
            ApiClient.newRequest("/service/botwatch/api/thirdReq") {
                    addQueryParam("ak", azureConfig.ak)
                    addQueryParam("sn", azureConfig.sn)
                    setJsonBody(Gson().toJson(body))
                }.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}")
                    response.body?.string()
                }

        // 3. 解析响应，获取目标 URL 和鉴权信息
        var netChatData = GsonUtils.fromJson(resultString, NetChatBodyResult::class.java)

        if (netChatData.data.isNullOrEmpty()) {
            callback.onFail(FAIL_CODE_90001, "data is NULL")
            return
        }

        LogUtils.log("待解析数据:" + netChatData.data)

        val originStr = StringUtils2.decodeData(netChatData.data)
        LogUtils.log("解析数据完成")

        val directBody = GsonUtils.fromJson(originStr, DirectChatBody::class.java)

        // 4. 构建请求并发起调用
        val isStream = body.param.stream ?: false

        if (isStream) {
            // --- 流式处理 ---
            val streamResponse =
                ApiClient.newRequest(directBody.url ?: "", DirectChatPostAction(directBody)).execute()

            // let returns Unit once the stream has been read, so the elvis branch runs only when
            // the response or its body is null.
            streamResponse?.body?.let { responseBody ->
                responseBody.byteStream().use { byteStream ->
                    BufferedReader(InputStreamReader(byteStream)).forEachLine { line ->

                        // 对流式数据进行 data: 前缀清理
                        val cleanLine =
                            if (line.startsWith("data:")) {
                                // removePrefix strips only the leading "data:", leaving any that
                                // appear inside the payload text.
                                line.removePrefix("data:").trim()
                            } else {
                                // For example, the line data: {"a":1} becomes {"a":1} and then
                                // {"a":1,"qid":"r1"} for requestId r1. Blank lines and [DONE] are
                                // skipped.
                                line.trim()
                            }

                        // 只有当内容不是 [DONE] 且有长度时才返回
                        if (cleanLine != "[DONE]" && cleanLine.isNotEmpty()) {
                            // A line that is not valid JSON still reaches onSuccess, raw and
                            // without a qid, so callers must accept both forms.
                            try {
                                // 尝试解析 JSON 并注入 qid
                                val jsonObj = JSONObject(cleanLine)
                                // put replaces any qid already present in the payload.
                                jsonObj.put("qid", body.requestId ?: "")

                                // 调用 onSuccess 将带有 qid 的 JSON 字符串传出
                                callback.onSuccess(jsonObj.toString())
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // 解析失败时返回原始行
                                callback.onSuccess(cleanLine)
                            }
                        }
                    }
                }
            } ?: callback.onFail(FAIL_CODE_90002, "response body is NULL")
        } else {
            // --- 非流式处理 ---
            val response =
                ApiClient.newRequest(directBody.url ?: "", DirectChatPostAction(directBody))
                    .execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} ${resp.message}")
                        // The whole reply is read at once. A non-2xx status throws IOException to
                        // the caller instead of calling onFail.
                        resp.body?.string()
                    }

            // 对非流式响应进行清理和注入
            val result = response ?: ""

            // 处理可能的 "data:" 前缀
            val cleanResult = if (result.startsWith("data:")) {
                // A null body became an empty string above, so JSONObject fails on it and the
                // catch below reports onFail.
                result.removePrefix("data:").trim()
            } else {
                result.trim()
            }

            // If the reply is not JSON, the stack trace is printed and onFail fires.
            try {
                // 尝试转 JSON 并注入 qid
                val jsonObj = JSONObject(cleanResult)
                jsonObj.put("qid", body.requestId ?: "")

                // 回调成功数据
                callback.onSuccess(jsonObj.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(FAIL_CODE_90002, "response format error")
            }
        }
    }

    /**
     * Builds the relay body from the image request and lang, then follows the same two-hop,
     * stream-or-whole pattern, delivering each result as a String to function. Any exception
     * raised inside the try, including non-2xx IOExceptions and JSON errors on the non-stream
     * path, ends with function("") on the main dispatcher. Other results are delivered on the
     * calling coroutine's context.
     */
    suspend fun recognizeImage(
        body: RecognitionImageBody,
        lang: String,
        function: (String) -> Unit
    ) {
        try {
            // 1. 获取 Azure 配置
            var azureConfig = AppConfig.settings.get().configData().azureConfig

            // 2. 发起网络请求获取下发 data
            val recBody = mapOf(
                "requestId" to body.qid,
                "type" to "3",
                "param" to mapOf(
                    "prompt" to body.prompt,
                    "stream" to body.stream,
                    "image_url" to body.imageUrl,
                    "lang" to lang
                )
            )

            // The map serialises to
            // {"requestId":qid,"type":"3","param":{"prompt":...,"stream":true|false,"image_url":...,"lang":...}},
            // and Gson keeps stream as a JSON boolean.
            val resultString =
                ApiClient.newRequest("/service/botwatch/api/thirdReq") {
                    addQueryParam("ak", azureConfig.ak)
                    addQueryParam("sn", azureConfig.sn)
                    setJsonBody(Gson().toJson(recBody))
                }.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}")
                    response.body?.string()
                }

            val netChatData = GsonUtils.fromJson(resultString, NetChatBodyResult::class.java)

            // Empty data is reported in-band as a JSON object with code and error fields, since
            // this method has no separate failure callback.
            if (netChatData.data.isNullOrEmpty()) {
                var jsonObject = JsonObject()
                jsonObject.addProperty("code",FAIL_CODE_90001)
                jsonObject.addProperty("error","data is NULL")

                function(GsonUtils.toJson(jsonObject))
                return
            }

            LogUtils.log("待解析数据:" + netChatData.data)
            val originStr = StringUtils2.decodeData(netChatData.data)

            // The decoded text supplies url, header and body, and FormPostAction turns the header
            // and body into the target request.
            val postBody = GsonUtils.fromJson(originStr, RecognitionImagePostBody::class.java)

            if (body.stream) {
                val streamResponse =
                    ApiClient.newRequest(postBody.url, FormPostAction(postBody.header, postBody.body))
                        .execute()

                // As in sendDirectChat, the elvis branch fires only for a null response or body,
                // and the caller then receives the plain text "response body is NULL" instead of
                // JSON.
                streamResponse?.body?.let { responseBody ->
                    responseBody.byteStream().use { byteStream ->
                        BufferedReader(InputStreamReader(byteStream)).forEachLine { line ->
                            val cleanLine =
                                if (line.startsWith("data:")) {
                                    line.removePrefix("data:").trim()
                                } else {
                                    line.trim()
                                }

                            if (cleanLine != "[DONE]" && cleanLine.isNotEmpty()) {
                                try {
                                    // 尝试转 JSON 并注入 qid
                                    val jsonObj = JSONObject(cleanLine)
                                    // Each JSON line gets qid set to body.qid, with null sent as
                                    // an empty string. Lines that fail to parse are passed on raw
                                    // in the catch below.
                                    jsonObj.put("qid", body.qid ?: "")

                                    // 回调成功数据
                                    function(jsonObj.toString())

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // 解析失败时，回调原始字符串
                                    function(cleanLine)
                                }
                            }
                        }
                    }
                } ?: function("response body is NULL")
            } else {
                // --- 非流式处理 ---
                val response =
                    ApiClient.newRequest(postBody.url, FormPostAction(postBody.header, postBody.body))
                        .execute().use { resp ->
                            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} ${resp.message}")
                            resp.body?.string()
                        }

                // 对非流式响应进行清理和注入
                val result = response ?: ""

                // 处理可能的 "data:" 前缀
                val cleanResult =
                    if (result.startsWith("data:")) {
                        result.removePrefix("data:").trim()
                    } else {
                        result.trim()
                    }

                // There is no local try here, so a non-JSON or empty reply throws to the outer
                // catch and the caller receives an empty string.
                val jsonObj = JSONObject(cleanResult)
                jsonObj.put("qid", body.qid ?: "")

                // 回调成功数据
                function(jsonObj.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // withContext is why the method is suspend. Only this failure path switches to
            // Dispatchers.Main before calling function.
            withContext(Dispatchers.Main) {
                // 请求失败时回调空字符串
                function("")
            }
        }
    }
}
