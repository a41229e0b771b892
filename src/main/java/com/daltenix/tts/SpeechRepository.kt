/*
 * Runs the domestic speech calls to the backend, each addressed by a name that ApiUrls.buildTtsUrl
 * turns into a URL. Results reach a callback as a file path or reply text, or "" when missing.
 */
package com.daltenix.tts

import com.daltenix.ctc.AppContextProvider
import com.daltenix.ctc.base.Audio2TextBody
import com.daltenix.ctc.base.Audio2TextBodyRaw
import com.daltenix.ctc.base.Text2AudioBody
import okhttp3.MediaType.Companion.toMediaType
import java.io.File
import java.util.UUID

/** The domestic speech service: synthesis into a file, and recognition of audio. */
class SpeechRepository private constructor() {

    companion object {
        private val singleton by lazy { SpeechRepository() }

        fun getInstance(): SpeechRepository = singleton
    }

    /** Synthesizes body into an audio file of the cache; callback gets its path. play also plays it. */
    suspend fun text2Audio(body: Text2AudioBody, play: Boolean = false, callback: (String) -> Unit) {
        val dir = File(AppContextProvider.current().cacheDir, "tts")
        // aue 4 gives a .pcm file and any other value gives .mp3, while a random name keeps files
        // apart.
        val name = "tts_" + UUID.randomUUID().toString().replace("-", "") + if (body.aue == 4) ".pcm" else ".mp3"
        val key = AppContainer.getInstance().getCachedKeyResult()
        val file = ApiClient.post(ApiUrls.buildTtsUrl("text2audio")) {
            addQueryParam("sn", key.deviceId)
            setJsonMapBody(mapOf("tex" to body.tex, "lan" to body.lan, "aue" to body.aue, "tid" to body.tid))
            setDownloadDir(dir)
            setFileName(name)
            setTempFileEnabled(true)
        }.executeAwait(File::class.java)
        // A null download gives "", which skips playback and reaches the callback as it is.
        val path = file?.absolutePath.orEmpty()
        // Playback is started before the callback runs.
        if (play && path.isNotEmpty()) AudioPlayer2.instance.play(path)
        callback(path)
    }

    /**
     * Does the same as text2Audio with play set.
     */
    suspend fun text2AudioAfterPlay(body: Text2AudioBody, callback: (String) -> Unit) =
        text2Audio(body, true, callback)

    suspend fun sendAudioJson(body: Audio2TextBody, callback: (String) -> Unit) {
        val result = ApiClient.post(ApiUrls.buildTtsUrl("audio2text")) {
            setJsonBody(JsonUtils2.toJson(body))
        }.executeAwait(String::class.java)
        callback(result.orEmpty())
    }

    suspend fun sendAudioRaw(body: Audio2TextBodyRaw, callback: (String) -> Unit) {
        // A null source throws before any request is made.
        val file = body.source ?: throw IllegalArgumentException("source is NULL")
        val result = ApiClient.post(ApiUrls.buildTtsUrl("audio2textRaw")) {
            addQueryParam("langCodes", body.langCodes)
            // The raw bytes are sent with a PCM type that carries a 16000 rate parameter.
            setBody(file.toRequestBody("audio/pcm;rate=16000".toMediaType()))
        }.executeAwait(String::class.java)
        callback(result.orEmpty())
    }
}
