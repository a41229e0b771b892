package com.pritezo.aikit.pritezo

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A loopback stand-in of the Pritezo cloud for the tests: device auth and runtime config (HTTP
 * JSON), text translation (SSE) and the realtime socket (JSON control frames, 16 kHz PCM in
 * binary frames both ways). Its answers are derived from the requests: it hears speech by the
 * energy of the uplink PCM and ends a stretch of it after 200 ms of silence when the session
 * asked for the server's VAD (else on audio.commit or control.stop), "recognizes" that stretch as
 * its length (with diarization, as said by speakers taking turns), answers by rewriting the recognized text, speaks an answer as a tone of 10 ms per
 * character, "translates" by tagging the text with the target locale (text and realtime; the
 * realtime translation speaks it when asked) and summarizes a text by its word count and first
 * sentence. Locales other than
 * [LOCALES] are refused as the real service refuses them.
 */
class PritezoCloudStandIn : Dispatcher() {

    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts the server and returns its base URL, the value of the `pritezo.server` setting. */
    fun start(): String {
        server.start()
        return server.url("/").toString().removeSuffix("/")
    }

    fun stop() = server.shutdown()

    /** The bytes of audio that the realtime sessions received. */
    val audioBytes = java.util.concurrent.atomic.AtomicLong()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
        "/v1/auth/device" -> {
            val body = JSONObject(request.body.readUtf8())
            json(JSONObject().put("authorized", body.optString("mac").isNotBlank() && body.optString("channel").isNotBlank()))
        }
        "/v1/runtime-config" -> json(JSONObject().put("version", "loopback"))
        "/v1/text/translate" -> translate(JSONObject(request.body.readUtf8()))
        "/v1/text/summary" -> summary(JSONObject(request.body.readUtf8()))
        "/v1/text/tts" -> MockResponse().setHeader("Content-Type", "audio/pcm")
            .setBody(okio.Buffer().write(speech(JSONObject(request.body.readUtf8()).getString("text"))))
        "/v1/realtime" -> MockResponse().withWebSocketUpgrade(RealtimeSession(audioBytes))
        else -> MockResponse().setResponseCode(404)
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun translate(body: JSONObject): MockResponse {
        val target = body.getString("target_locale")
        val events = if (target !in LOCALES) {
            listOf(JSONObject().put("error", JSONObject().put("code", "provider_failed").put("message", "no route to $target")))
        } else {
            val words = "[$target] ${body.getString("text")}".split(" ")
            words.mapIndexed { i, word -> JSONObject().put("delta", if (i == 0) word else " $word") } +
                JSONObject().put("done", true)
        }
        return MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody(events.joinToString("") { "data: $it\n\n" })
    }

    /** A summary of a text: its word count and first sentence, streamed as the translation is. */
    private fun summary(body: JSONObject): MockResponse {
        val text = body.getString("text")
        val summary = "${text.split(" ").size} words: ${text.substringBefore(".")}."
        val events = listOf(JSONObject().put("delta", summary), JSONObject().put("done", true))
        return MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody(events.joinToString("") { "data: $it\n\n" })
    }

    /** One realtime session: a dialog (chat), a transcription or a translation. */
    private class RealtimeSession(private val audioBytes: java.util.concurrent.atomic.AtomicLong) : WebSocketListener() {
        private var mode = ""
        private var vad = true
        private var speechBytes = 0
        private var silentBytes = 0
        private var turns = 0
        private var target = ""
        private var translateTts = false
        private var diarization = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            when (frame.optString("type")) {
                "session.start" -> {
                    mode = frame.getString("mode")
                    vad = frame.optBoolean("vad_enabled", true)
                    frame.optJSONObject("translate")?.let {
                        target = it.getString("target_locale")
                        translateTts = it.optBoolean("tts_enabled")
                    }
                    diarization = frame.optJSONObject("transcribe")?.optBoolean("diarization") == true
                    val locale = frame.optJSONObject("transcribe")?.optString("locale") ?: frame.optString("locale")
                    if (locale !in LOCALES) {
                        webSocket.send(
                            JSONObject().put("type", "error").put("code", "$mode.locale_unsupported")
                                .put("message", "locale $locale").put("fatal", true).toString(),
                        )
                        return
                    }
                    webSocket.send(
                        JSONObject().put("type", "session.state").put("state", "ready")
                            .put("session_id", "s-$mode").put("locale", locale)
                            .put("vad_enabled", frame.optBoolean("vad_enabled", true)).toString(),
                    )
                }
                "audio.commit" -> endOfSpeech(webSocket)
                "control.stop" -> {
                    endOfSpeech(webSocket)
                    webSocket.send(
                        if (mode == "transcribe") JSONObject().put("type", "transcript.completed").put("status", "completed").toString()
                        else JSONObject().put("type", "session.state").put("state", "closed").toString(),
                    )
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioBytes.addAndGet(bytes.size.toLong())
            if (rms(bytes.toByteArray()) > SPEECH_RMS) {
                speechBytes += bytes.size + silentBytes
                silentBytes = 0
            } else if (speechBytes > 0) {
                silentBytes += bytes.size
                if (vad && silentBytes >= END_OF_SPEECH_BYTES) endOfSpeech(webSocket)
            }
        }

        private fun endOfSpeech(ws: WebSocket) {
            if (speechBytes == 0) return
            val heard = "speech of ${speechBytes / BYTES_PER_MS} ms"
            speechBytes = 0
            silentBytes = 0
            val index = turns++
            if (mode == "transcribe") {
                ws.send(JSONObject().put("type", "transcript.update").put("index", index).put("text", heard).put("final", true).toString())
                // With diarization every stretch is one speaker's, speakers taking turns.
                if (diarization) ws.send(JSONObject().put("type", "transcript.segment").put("index", index).put("speaker", "S${index % 2 + 1}").put("text", heard).toString())
                return
            }
            if (mode == "translate") {
                val translation = "[$target] $heard"
                ws.send(JSONObject().put("type", "asr.done").put("index", index).put("text", heard).toString())
                ws.send(JSONObject().put("type", "translate.done").put("index", index).put("text", translation).toString())
                if (translateTts) {
                    ws.send(JSONObject().put("type", "tts.start").toString())
                    ws.send(speech(translation).toByteString())
                    ws.send(JSONObject().put("type", "tts.done").toString())
                }
                return
            }
            val id = "r$index"
            val answer = "You said $heard."
            ws.send(JSONObject().put("type", "asr.done").put("response_id", id).put("text", heard).toString())
            answer.chunked(8).forEach { ws.send(JSONObject().put("type", "answer.delta").put("response_id", id).put("delta", it).toString()) }
            ws.send(JSONObject().put("type", "answer.done").put("response_id", id).put("text", answer).toString())
            ws.send(JSONObject().put("type", "tts.start").put("response_id", id).toString())
            speech(answer).toList().chunked(3200).forEach { ws.send(it.toByteArray().toByteString()) }
            ws.send(JSONObject().put("type", "tts.done").put("response_id", id).toString())
            ws.send(JSONObject().put("type", "response.done").put("response_id", id).put("status", "completed").toString())
        }
    }

    companion object {
        val LOCALES = setOf("zh-CN", "en-US")
        const val BYTES_PER_MS = 32
        private const val SPEECH_RMS = 500.0
        private const val END_OF_SPEECH_BYTES = 200 * BYTES_PER_MS

        /** The stand-in's speech of a text: a 440 Hz tone of 10 ms per character. */
        fun speech(text: String): ByteArray = tone(text.length * 10)

        /** A 16 kHz mono 16-bit tone of the given length. */
        fun tone(ms: Int): ByteArray {
            val buffer = ByteBuffer.allocate(ms * BYTES_PER_MS).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until ms * 16) buffer.putShort((8000 * sin(2 * PI * 440 * i / 16000)).toInt().toShort())
            return buffer.array()
        }

        private fun rms(pcm: ByteArray): Double {
            val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            if (samples.remaining() == 0) return 0.0
            var sum = 0.0
            while (samples.hasRemaining()) samples.get().toDouble().let { sum += it * it }
            return sqrt(sum / samples.capacity())
        }
    }
}
