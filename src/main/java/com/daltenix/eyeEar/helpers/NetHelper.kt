/*
 * Wraps the app's HTTP access. A lazily created singleton holds one Retrofit instance, and every
 * API call builds its MainApi service from it, so initRetrofit must run before any call. The
 * memory methods fill request bodies from AppConfig's device info and report through
 * onSuccess/onFailure callbacks after checking both the HTTP status and the code field in the JSON
 * body. Long-audio transcription first asks the backend for an encoded upload target, then posts
 * the audio as multipart to that URL. It tags the result with the request id and can translate
 * each returned phrase in place.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AnalysisModel
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.FAIL_CODE_90000
import com.daltenix.eyeEar.data.FAIL_CODE_90001
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.MemoryFetchResponse
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBodyResult
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.net.ApiClient
import com.daltenix.eyeEar.net.MainApi
import com.daltenix.eyeEar.net.interceptors.AuthSignInterceptor
import com.daltenix.eyeEar.net.interceptors.TokenRefreshInterceptor
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.eyeEar.utils.StringUtils2
import com.daltenix.tts.ServerSettings
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.net.Proxy
import java.util.concurrent.TimeUnit

class NetHelper {

    companion object {
        /**
         * Holder is initialised on the first access of instance, so get() returns the same
         * NetHelper for the life of the process.
         */
        private val instance: NetHelper by lazy { Holder.holder }

        fun get(): NetHelper = instance
    }

    private object Holder {
        val holder = NetHelper()
    }

    var retrofit: Retrofit? = null

    /**
     * Nothing is cached here: each read calls createService, which builds a new proxy from the
     * current retrofit and throws if initRetrofit has not run.
     */
    val apiService: MainApi
        get() = createService(MainApi::class)

    fun initRetrofit() {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        // OkHttp runs interceptors in the order they are added, so the URL rewrite happens first
        // and token refresh, signing and logging all see the rewritten request. The ten-minute
        // timeouts apply to every call made through apiService.
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            // The daltenix.server setting sends the fixed addresses to this machine.
            .addInterceptor { chain -> chain.proceed(chain.request().let { it.newBuilder().url(ServerSettings.url(it.url.toString())).build() }) }
            .addInterceptor(TokenRefreshInterceptor())
            .addInterceptor(AuthSignInterceptor())
            .addInterceptor(loggingInterceptor)
            .connectTimeout(10, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()

        // The base URL is picked once, when this method runs, so a later change to the test flag
        // only takes effect after initRetrofit is called again.
        retrofit = Retrofit.Builder()
            .baseUrl(if (AppConfig.get().isTestEnv()) "http://test-api.service.example" else "https://api.service.example")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T : Any> createService(clazz: KClass<T>): T {
        retrofit?.let {
            return it.create(clazz.java)
        } ?: throw Exception("NetHelper needs to be initialized")
    }

    //初始化
    suspend fun initSession(session: InitBody) = apiService.queryDevice(body = session)

    suspend fun sendReport(report: Map<String, String>) = apiService.getAzureConfig(report)

    suspend fun refreshWsType(type: Long) =
        apiService.refreshWsToken(params = mapOf("wsRefreshType" to type))

    //发送埋点信息
    suspend fun reportTrackingEvents(list: List<AnalysisModel>) {
        // The body is read as a string only to log it; a null response or body logs null instead
        // of failing.
        val response = apiService.uploadAnalysis(list)
        val resp = response?.body()?.string()
        LogUtils.log("埋点结果:$resp")
    }

    /**
     * Splits at the first ASCII colon, or at the first full-width colon if the line has no ASCII
     * one, so "time: 10:30" gives ("time", "10:30"). A line with an empty key or value, such as
     * "note:", gives null and is dropped by mapNotNull.
     */
    private fun parseKeyValue(line: String): Pair<String, String>? {
        var idx = line.indexOf(':')
        if (idx < 0) idx = line.indexOf('：')
        if (idx < 0) return null
        val k = line.substring(0, idx).trim()
        val v = line.substring(idx + 1).trim()
        return if (k.isNotBlank() && v.isNotBlank()) k to v else null
    }

    suspend fun addMemory(
        key: String,
        info: String,
        memoryType: MemoryType,
        onSuccess: (String) -> Unit,
        onFailure: (String, Int) -> Unit,
    ) {
        // Each non-blank line that parses becomes one entry, and a repeated key keeps its last
        // value. When no line parses, the map falls back to a single entry mapping key to the
        // whole info text.
        val kvMap = info.lineSequence().map { it.trim() }.filter { it.isNotBlank() }
            .mapNotNull { parseKeyValue(it) }
            .toMap()
        // A missing tenant code or serial becomes an empty string and a missing refresh type
        // becomes 0, so the request is still sent.
        val p = AppConfig.get().deviceInfo()
        val memoryInfo = MemoryAddBody(
            p.tenantCode ?: "",
            p.devicceSN ?: "",
            memoryType.value,
            MemorySource.MemorySourcePage.value,
            key,
            (p.wsRefreshType ?: 0).toInt(),
            p.mac,
            info,
            kvMap.ifEmpty { mapOf(key to info) }
        )
        val requestResult = apiService.addMemory(memoryInfo)
        if (requestResult == null) {
            onFailure("网络请求异常", -1)
            return
        }
        if (requestResult.code() == 200) {
            // The body is turned back into JSON with Gson and reread as a JSONObject; optInt
            // yields 0 when code is absent, which lands in the failure branch.
            val json = JSONObject(GsonUtils.toJson(requestResult.body()))
            val code = json.optInt("code")
            if (code == 200) {
                // 必须解析 data -> memoryId
                val memoryId = json.optJSONObject("data")?.optString("memoryId")?.takeIf { it.isNotEmpty() }
                if (memoryId == null) {
                    onFailure("memoryId 解析异常，请联系管理员", -1)
                } else {
                    onSuccess(memoryId)
                }
            } else {
                onFailure(json.optString("message"), json.optInt("code"))
            }

        } else onFailure(requestResult.message(), requestResult.code())
    }

    suspend fun editMemory(
        memoryId: String,
        key: String,
        newValue: String,
        onSuccess: () -> Unit,
        onFailure: (String, Int) -> Unit
    ) {
        // Same parsing as addMemory: "a:1\nb:2" gives {a=1, b=2}, while plain "hello" gives
        // {key=hello}.
        val kvMap = newValue.lineSequence().map { it.trim() }.filter { it.isNotBlank() }
            .mapNotNull { parseKeyValue(it) }
            .toMap()
        val p = AppConfig.get().deviceInfo()
        val memoryInfo = MemoryEditBody(
            p.tenantCode ?: "",
            p.devicceSN ?: "",
            memoryId,
            (p.wsRefreshType ?: 0).toInt(),
            key,
            kvMap.ifEmpty { mapOf(key to newValue) },
            newValue
        )
        val requestResult = apiService.updateMemory(memoryInfo)
        if (requestResult == null) {
            onFailure("网络请求异常", -1)
            return
        }
        if (requestResult.code() == 200) {
            val json = JSONObject(GsonUtils.toJson(requestResult.body()))
            val code = json.optInt("code")
            if (code == 200) {
                onSuccess()
            } else {
                onFailure(json.optString("message"), json.optInt("code"))
            }

        } else onFailure(requestResult.message(), requestResult.code())
    }

    suspend fun deleteMemory(
        memoryId: String,
        onSuccess: () -> Unit,
        onFailure: (String, Int) -> Unit
    ) {
        // Only the identity fields and memoryId are sent; the outcome goes through the same HTTP
        // status and body code checks as editMemory.
        val p = AppConfig.get().deviceInfo()
        val memoryInfo = MemoryDeleteBody(
            p.tenantCode ?: "",
            p.devicceSN ?: "",
            (p.wsRefreshType ?: 0).toInt(),
            memoryId
        )
        val requestResult = apiService.deleteMemory(memoryInfo)
        if (requestResult == null) {
            onFailure("网络请求异常", -1)
            return
        }
        if (requestResult.code() == 200) {
            val json = JSONObject(GsonUtils.toJson(requestResult.body()))
            val code = json.optInt("code")
            if (code == 200) {
                onSuccess()
            } else {
                onFailure(json.optString("message"), json.optInt("code"))
            }

        } else onFailure(requestResult.message(), requestResult.code())
    }

suspend fun fetchMemories(
    source: MemorySource?,
    type: MemoryType?,
    pageIndex: Int?,
    pageSize: Int?,
    onSuccess: (List<MemoryData>?) -> Unit,
    onFailure: (String, Int) -> Unit
) {
    val p = AppConfig.get().deviceInfo()
    // Null filters become empty strings and null paging becomes page 0 with size 10.
    val listRequest = MemoryFetchBody(
        p.tenantCode ?: "",
        p.devicceSN ?: "",
        type?.value ?: "",
        (p.wsRefreshType ?: 0).toInt(),
        source?.value ?: "",
        pageIndex ?: 0,
        pageSize ?: 10
    )
    val requestResult = apiService.listMemory(listRequest)
    if (requestResult == null) {
        onFailure("网络请求异常", -1)
        return
    }
    if (requestResult.code() == 200) {
        // onSuccess may receive null when the parsed response carries no data.
        val result = GsonUtils.fromJson(
            GsonUtils.toJson(requestResult.body()),
            MemoryFetchResponse::class.java
        )
        if (result.code == 200) {
            onSuccess(result.data)
        } else {
            onFailure(result.message, result.code)
        }
    } else onFailure(requestResult.message(), requestResult.code())
}

    suspend fun transcribeLongAudio(
        model: AsrSilkyModel?,
        toLang: String?,
        filePath: String,
        speaker:Int,
        requestId: String,
        onSuccess: (String) -> Unit,
        onFail: (String, Int) -> Unit,
    ) {
        // An exception here is logged and turned into null, so it takes the same FAIL_CODE_90000
        // path as a null response.
        val feTokenResult = try {
            apiService.thirdReq(body = mapOf("requestId" to requestId, "type" to "5"))
        } catch (e: Exception) {
            LogUtils.log("长音频转写请求异常:${e.message}")
            null
        }
        if (feTokenResult==null){
            onFail("网络异常", FAIL_CODE_90000)
            return
        }
        if (feTokenResult.code() == 200){
            val netData = GsonUtils.fromJson(
                GsonUtils.toJson(feTokenResult.body()),
                NetChatBodyResult::class.java
            )
            if (netData.data==null || netData.data.isEmpty()){
                onFail("data is NULL", FAIL_CODE_90001)
                return
            }
            LogUtils.log("待解析数据:${netData.data}")
            try {
                // The decoded text must be a JSON object with a header object and a non-empty url,
                // or the call fails with FAIL_CODE_90001. A decode or parse exception goes to the
                // catch below and is reported as FAIL_CODE_90000.
                val json = StringUtils2.decode(netData.data)
                val obj = JSONObject(json)
                val headerObj = obj.optJSONObject("header")
                val targetUrl = obj.optString("url")
                LogUtils.log("解析数据:url=$targetUrl")
                if (headerObj==null || targetUrl.isEmpty()){
                    onFail("解析数据异常", FAIL_CODE_90001)
                    return
                }
                // Only the first header entry is sent with the upload; an empty header object
                // makes next() throw, and the catch reports that as FAIL_CODE_90000.
                val key = headerObj.keys().next()
                val value = headerObj.getString(key)
                val audio = File(filePath)
                // 文件不存在
                if (!audio.exists()) {
                    onFail("音频文件不存在", FAIL_CODE_90001)
                    return
                }
                val finalRequest = ApiClient.post(targetUrl) {
                    addHeader(key, value)

                    // These timeouts apply only to this upload: one minute to connect, and ten
                    // each to write the audio and read the transcription.
                    setClient {
                        connectTimeout(1, TimeUnit.MINUTES)
                        writeTimeout(10, TimeUnit.MINUTES)
                        readTimeout(10, TimeUnit.MINUTES)
                    }

                    // The form has two parts: the audio file under "audio" with its own file name,
                    // and the diarization settings as a JSON part named "definition" with no file
                    // name.
                    val builder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)

                    val audioBody = audio.asRequestBody("audio/*".toMediaType())
                    builder.addFormDataPart("audio", audio.name, audioBody)
                    val definitionJson = Gson().toJson(
                        DiarizationParams.buildDiarizationParams(model?.language,speaker)
                    )

                    LogUtils.log("longFileAsrOverseas 最终请求 url=$targetUrl, audio=${audio.name}, definition=$definitionJson")

                    val definitionBody = definitionJson.toRequestBody("application/json".toMediaType())
                    builder.addFormDataPart("definition", null, definitionBody)

                    body = builder.build()
                }

                // The body is read inside use, so the response is closed on every path. A
                // non-success status or a blank body throws and is reported through the catch with
                // FAIL_CODE_90000.
                val asrResult = finalRequest.execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(
                            "长音频转写 HTTP ${response.code}: ${body.ifBlank { response.message }}"
                        )
                    }
                    if (body.isBlank()) {
                        throw IllegalStateException("长音频转写返回为空")
                    }
                    body
                }
                // The transcription must parse as a JSON object, or JSONObject throws into the
                // catch; requestId is added under qid before it is returned.
                val merged = JSONObject(asrResult).apply {
                    put("qid", requestId)
                }
                // The translation edits merged in place, so it must finish before merged is
                // serialized for onSuccess.
                if (!toLang.isNullOrBlank()){
                    translatePhrases(merged, model?.language, toLang)
                }
                onSuccess(merged.toString())
            } catch (e: Exception) {
                LogUtils.log("长音频转写异常:${e.message}")
                onFail(e.message ?: "网络异常", FAIL_CODE_90000)
            }
        }else{
            onFail(feTokenResult.message(), feTokenResult.code())
        }
    }

    private suspend fun translatePhrases(result: JSONObject, sourceLang: String?, targetLang: String) {
        val original = result.optJSONArray("phrases") ?: return
        for (index in 0 until original.length()) {
            val item = original.optJSONObject(index) ?: continue
            val sourceText = item.optString("text")
            // A phrase's own locale takes priority over the model language; if both are blank,
            // fromLang is sent as null.
            val locale = item.optString("locale").ifBlank { sourceLang.orEmpty() }
            // Blank phrases get an empty translateText without a translate call, so every object
            // entry in phrases ends up with that field.
            if (sourceText.isBlank()){
                item.put("translateText", "")
                continue
            }
            // value holds whatever the callback has set by the time translateText returns; if it
            // was never called, the phrase gets an empty translation. An exception is logged with
            // a 1-based phrase number and also yields "", so one failed phrase does not stop the
            // rest.
            val translated = runCatching {
                var value = ""
                SpeechTranslationHelper.get().translateText(
                    TranslateBody(
                        text = sourceText,
                        fromLang = locale.takeIf { it.isNotBlank() },
                        toLang = targetLang
                    )
                ) {
                    value = it
                }
                parseTextOrJson(value)
            }.onFailure {
                LogUtils.log("长音频第${index + 1}段翻译失败:${it.message}")
            }.getOrDefault("")
            item.put("translateText", translated)
        }
    }

    private fun parseTextOrJson(raw: String): String {
        // When parsing throws, the raw text is returned trimmed, with leading and trailing double
        // quotes removed.
        if (raw.isBlank()) return ""
        return try {
            extractText(JsonParser().parse(raw))
        } catch (_: Throwable) {
            raw.trim().trim('"')
        }
    }

    /**
     * Searches a JSON value for the first non-blank string. Strings return themselves; numbers,
     * booleans and null give "". An array returns its first non-blank element, and an object tries
     * the keys below in order. For {"data":{"text":"Hola"}}, none of the keys before data is
     * present, so data is searched and its text yields Hola.
     */
    private fun extractText(element: JsonElement?): String {
        if (element == null || element.isJsonNull) return ""
        return when {
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                if (primitive.isString) primitive.asString else ""
            }
            element.isJsonArray -> {
                element.asJsonArray.asSequence()
                    .map { extractText(it) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // List order sets priority: an object with both translation and text returns the
                // translation value unless that value comes out blank.
                val candidateKeys = listOf(
                    "translateText",
                    "translatedText",
                    "translation",
                    "translations",
                    "targetText",
                    "result",
                    "data",
                    "text"
                )
                candidateKeys.asSequence()
                    .mapNotNull { key -> obj[key] }
                    .map { extractText(it) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            }
            else -> ""
        }
    }
}
