package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.net.ApiClient
import com.daltenix.eyeEar.net.MainApi
import com.daltenix.eyeEar.net.TranslateEndpoints
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.eyeEar.utils.removeEmoji
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class SpeechTranslationHelper {
    val apiService : MainApi by lazy {
        NetHelper.get().createService(MainApi::class)
    }

    suspend fun recognitionImage(recognitionType: String, base64: String?, base64Canvas: String?, appId: String,  qid: String, callback: (String) -> Unit) {
        val recognitionImageBody = RecognitionImageBody(recognitionType, base64, base64Canvas, appId, qid)
        val responseBody = apiService.generateReasoningStreamtrans(recognitionImageBody)
        // Each streamed chunk goes through RecognitionResultHandler, which adds the request's qid
        // before it reaches the callback.
        responseBody.process(RecognitionResultHandler(callback, recognitionImageBody))
    }

    suspend fun simultaneousInterpretationStreamtrans(
        body: SimultaneousInterpretationStreamtrans,
        callback: (String) -> Unit
    ) {
        apiService.generateSimultaneousInterpretationStreamtrans(body)
            .process(callback)
    }

    suspend fun aiTextStreamtrans(
        body: AiTextBody,
        callback: (String) -> Unit
    ) {
        apiService.aiTextStreamtrans(body).process(callback)
    }

    suspend fun aiVoiceStreamtrans(
        body: AiVoiceBody,
        callback: (String) -> Unit
    ) {
        apiService.aiVoiceStreamtrans(body).process(callback)
    }

    suspend fun translateByMicrosoft(callback: (String) -> Unit, body: TranslateBody) {
        withContext(Dispatchers.IO) {
            try {
                val key = AppConfig.settings.get().getKeyResult()
                val supportFun = key.supportFun
                // Without a translate key or simultaneous support, no request is sent and the
                // caller gets {"error":"translate is not support"}.
                if (key.translateKey == null || supportFun==null || !supportFun.isSupportSimultaneous){
                    callback(JsonObject().also { jsonObject -> jsonObject.addProperty("error", "translate is not support") }.toString())
                    return@withContext
                }
                val translationRequest = ApiClient.instance.newRequest(
                        TranslateEndpoints.instance.translateUrl(body.to)
                ) {
                        System.currentTimeMillis().toString()
                        setHeader("Ocp-Apim-Subscription-Key", key.translateKey.toString())
                        setJsonBody(
                                data = Gson().toJson(
                                        listOf(mapOf("text" to body.text.removeEmoji()))
                                ),
                        )
                }
                val response = translationRequest.execute2()
                // The use block closes the response. A non-2xx status becomes an IOException
                // reported through the catch below.
                val result = response.use {
                    if (response.isSuccessful) response.body?.string() else throw IOException(
                            "HTTP ${response.code} ${response.message}"
                    )
                } as String
                val optJSONArray = JSONArray(result)
                val jsonObject = optJSONArray.getJSONObject(0)
                // A missing translations array or text field makes the callback receive the string
                // "null".
                val translateResult = jsonObject.optJSONArray("translations")?.getJSONObject(0)?.optString("text")
                LogUtils.log(jsonObject.toString())
                callback("$translateResult")
            } catch (e: Exception) {
                val cause = e.cause
                LogUtils.log("translateByMicrosoft failed ${e.javaClass.simpleName}: msg=${e.message} cause=${cause?.javaClass?.simpleName}: ${cause?.message}"
                )
                // Failures reach the callback as {"error": message}, falling back to the exception
                // class name.
                callback(JsonObject().also { jsonObject -> jsonObject.addProperty("error", e.message ?: e.javaClass.simpleName) }.toString())
            }
        }

    }

    /**
     * 标准化响应：去掉 SSE 的 "data:" 前缀，解析结果并附加 qid
     */
    private class RecognitionResultHandler(
        private val callback: (String) -> Unit,
        private val body: RecognitionImageBody
    ) : (String) -> Unit {
        override fun invoke(jsonString: String) {
            // Only a leading "data:" triggers stripping, but every "data:" in the chunk is then
            // removed. For example, "data: {\"a\":1}" becomes {"a":1}.
            val cleaned = if (jsonString.startsWith("data:")) jsonString.replace("data:", "").trim() else jsonString.trim()
            // Empty chunks are passed on unchanged and get no qid.
            if (cleaned.isEmpty()) {
                callback(cleaned)
                return
            }

            // Text that does not parse as a JSON object is forwarded as the cleaned text, without
            // a qid, rather than dropped.
            try {
                val json = JSONObject(cleaned)
                // 附加 qid，缺省为空字符串
                json.put("qid", body.qid ?: "")
                callback(json.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                callback(cleaned)
            }
        }
    }

}
