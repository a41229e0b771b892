/*
 * Runs the overseas speech calls. File recognition, synthesis and music go to the backend with the
 * parameters that OverseaRequestParamsBuilder builds from the cached device record. text2Audio
 * calls Azure's speech service directly with the record's key and region. The public methods
 * report through callbacks, and the suspend ones pass "" for a null reply.
 */
package com.daltenix.tts

import com.daltenix.ctc.AppContextProvider
import com.daltenix.ctc.base.Audio2TextBodyRaw
import com.daltenix.ctc.base.Language
import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.daltenix.ctc.base.Text2MusicBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** The overseas speech services: recognition of a file, synthesis and music. */
class Audio2TextClient private constructor() {

    companion object {
        private val singleton by lazy { Audio2TextClient() }

        fun getInstance(): Audio2TextClient = singleton
    }

    /**
     * The record is read at each call, so a later setKeyResult takes effect on the next request.
     */
    private fun keyResult() = AppContainer.getInstance().getCachedKeyResult()

    /** Recognizes a whole audio file; the reply ({"rows":{"DisplayText":...}}) goes to callback. */
    suspend fun transcribe(body: Audio2TextBodyRaw, callback: (String) -> Unit) {
        // A missing source fails before any request is made.
        val file = body.source ?: throw IllegalArgumentException("source is NULL")
        val result = ApiClient.post(ApiUrls.buildTtsUrl("audio2TextRaw")) {
            OverseaRequestParamsBuilder(keyResult(), CtHelper.get()).invoke(this)
            addQueryParam("langCodes", body.langCodes)
            setBody(file.toRequestBody("audio/wav".toMediaType()))
        }.executeAwait(String::class.java)
        callback(result.orEmpty())
    }

    fun convert(lan: String, tex: String, callback: (String) -> Unit) = text2Audio(lan, tex, callback)

    /**
     * Synthesizes text with the Azure speech service of the device record (key and region) into a
     * raw 16 kHz 16-bit mono PCM file; callback gets {"path":file} or {"error":message}.
     */
    fun text2Audio(language: String, text: String, callback: (String) -> Unit) {
        val result = JSONObject()
        try {
            val azure = keyResult().overseaConfigModel
            val (lang, voice) = voiceOf(language)
            // & is escaped first so that the & of the later &lt; and &gt; is not escaped again;
            // for example "a<b" becomes "a&lt;b".
            val safeText = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            val ssml = "<speak version='1.0' xml:lang='$lang'><voice name='$voice'>$safeText</voice></speak>"
            // The host is built from the record's region, and ServerSettings.url may then redirect
            // it.
            val url = ServerSettings.url("https://${azure.area}.tts.speech.microsoft.com/cognitiveservices/v1")
            val dir = File(AppContextProvider.current().cacheDir, "tts")
            // A random UUID without dashes gives each synthesis its own file under cache/tts.
            val name = "tts_" + UUID.randomUUID().toString().replace("-", "") + ".pcm"
            val file = ApiClient.post(url) {
                setHeader("Ocp-Apim-Subscription-Key", azure.apiKey)
                setHeader("X-Microsoft-OutputFormat", "raw-16khz-16bit-mono-pcm")
                setBody(ssml.toRequestBody("application/ssml+xml".toMediaType()))
                setDownloadDir(dir)
                setFileName(name)
            }.executeAs(File::class.java)
            result.put("path", file?.absolutePath.orEmpty())
        } catch (e: Exception) {
            e.printStackTrace()
            result.put("error", e.message.orEmpty())
        }
        // The callback runs exactly once with one JSON object, after success or after a caught
        // failure.
        callback(result.toString())
    }

    /** Synthesis by the speech service, which answers with the audio's address: {"voiceUrl":...}. */
    suspend fun text2AudioSilky(body: Text2AudioSilkyBody, callback: (String) -> Unit) {
        val config = body.config
        // The language falls back to ttsCodeName when language is empty, and to "" when config is
        // null.
        val language = config?.language.orEmpty().ifEmpty { config?.ttsCodeName.orEmpty() }
        val result = ApiClient.post(ApiUrls.buildTtsUrl("text2AudioSilky")) {
            OverseaRequestParamsBuilder(keyResult(), CtHelper.get()).invoke(this)
            setJsonMapBody(mapOf("text" to body.text, "language" to language, "audioFormat" to config?.audioFormat, "tid" to body.tid))
        }.executeAwait(String::class.java)
        callback(result.orEmpty())
    }

    suspend fun text2Music(body: Text2MusicBody, callback: ((String) -> Unit)?) {
        val result = ApiClient.post(ApiUrls.buildTtsUrl("text2Music")) {
            OverseaRequestParamsBuilder(keyResult(), CtHelper.get()).invoke(this)
            setJsonBody(JsonUtils2.toJson(body))
        }.executeAwait(String::class.java)
        callback?.invoke(result.orEmpty())
    }

    /** (language tag, voice name) for a voice name, a full tag such as en-US or a short code such as en. */
    private fun voiceOf(language: String): Pair<String, String> {
        // A voice name such as "en-US-JennyNeural" is kept as the voice, and its first two dash
        // parts give the tag "en-US".
        if (language.endsWith("Neural")) return language.split('-').take(2).joinToString("-") to language
        // A tag with a dash, such as "fr-FR", is used as it is; a short code is looked up in
        // Language, with "en-US" as the fallback.
        val tag = if ('-' in language) language else Language.of(language.lowercase())?.fullCode ?: "en-US"
        // The voice is the first supported language whose code matches the tag, ignoring case;
        // with no match "en-US-JennyNeural" is used, even for a tag in another language.
        val voice = SpeechConfig2.supportedLanguages.firstOrNull { it.code.equals(tag, true) }?.voiceName
            ?: "en-US-JennyNeural"
        return tag to voice
    }
}
