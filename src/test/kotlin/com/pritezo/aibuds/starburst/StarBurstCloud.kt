package com.pritezo.aibuds.starburst

import com.pellanex.sdk.api.ServerDomainType
import com.pellanex.sdk.core.network.NetworkConstants
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.BYTES_PER_MS
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.speech
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

/**
 * A loopback stand-in of the StarBurst cloud (the `starburst.server` setting): the device token
 * endpoint and the multimodal chat socket. Its answers are derived from the requests: a token
 * goes to a device whose request is signed with the secret it shares with it ([device]); the chat
 * socket opens for a token it gave, signed anew with that secret; it lists the [voices] it is
 * given, hears a dialog's uplink PCM by its energy, ends a stretch of speech after 300 ms of
 * silence (or at the dialog's stop), "recognizes" it as its length ("speech of N ms"), answers
 * by rewriting it ("You said ..."), in pieces, and speaks the answer, when the dialog asks for speech, as a tone of
 * 10 ms per character in framed TTS packets ending with the 8-byte end packet.
 */
internal class StarBurstCloud(private val voices: List<Voice> = emptyList()) {
    /** A voice of the cloud's list; `clone` voices are the user's own. */
    data class Voice(val id: String, val name: String, val role: String, val type: String = "default")

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@StarBurstCloud.dispatch(request)
        }
    }
    private val secrets = ConcurrentHashMap<String, String>()
    /** The tokens given, with the device (productKey###deviceName) each was given to. */
    private val tokens = ConcurrentHashMap<String, String>()

    /** The start messages of the chat dialogs received. */
    val chatStarts = CopyOnWriteArrayList<JSONObject>()
    /** What the cloud recognized, one entry a dialog. */
    val heard = CopyOnWriteArrayList<String>()

    /** Lets [device] in, holding its secret. */
    fun device(device: StarBurstDevice) {
        secrets["${device.productKey}###${device.deviceName}"] = device.deviceSecret
    }

    /** Starts the server, points the StarBurst SDK at it (the `starburst.server` setting) and returns its base URL. */
    fun start(): String {
        server.start()
        val url = server.url("/").toString().removeSuffix("/")
        System.setProperty("starburst.server", url)
        // The SDK reads the server when its domain is set (an earlier program in this JVM may have set it).
        NetworkConstants.setServerDomain(ServerDomainType.DOMESTIC)
        return url
    }

    fun shutdown() {
        server.shutdown()
        System.clearProperty("starburst.server")
    }

    private fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
        "/tis/device/token/get" -> token(JSONObject(request.body.readUtf8()))
        "/tis/ai/ws/audio/device/chat" ->
            if (signedByDevice(request)) MockResponse().withWebSocketUpgrade(ChatSession())
            else MockResponse().setResponseCode(401).setBody("""{"code":401,"msg":"unauthorized"}""")
        else -> MockResponse().setResponseCode(404)
    }

    /** A device's token request: its sign is the device's ([StarBurstDevice.tokenSign]) with the secret they share. */
    private fun token(body: JSONObject): MockResponse {
        val productKey = body.optString("productKey")
        val deviceName = body.optString("deviceName")
        val secret = secrets["$productKey###$deviceName"]
        if (secret == null || body.optString("sign") != StarBurstDevice.tokenSign(productKey, deviceName, body.optString("timestamp"), secret)) {
            return json(JSONObject().put("code", 401).put("msg", "device not authorized"))
        }
        val token = "tok-$deviceName"
        tokens[token] = "$productKey###$deviceName"
        return json(JSONObject().put("code", 200).put("token", token)
            .put("expireTime", System.currentTimeMillis() + 24 * 3600_000L).put("appId", "app-$productKey"))
    }

    /** A request signed as the SDK signs one: the HMAC-SHA256 of its auth headers with the device's secret. */
    private fun signedByDevice(request: RecordedRequest): Boolean {
        val token = request.getHeader("token") ?: return false
        val device = tokens[token] ?: return false
        val (productKey, deviceName) = device.split("###")
        if (request.getHeader("productKey") != productKey || request.getHeader("deviceName") != deviceName) return false
        val content = "appId=${request.getHeader("appId")}&token=$token&productKey=$productKey&deviceName=$deviceName&timestamp=${request.getHeader("timestamp")}"
        return request.getHeader("sign") == StarBurstDevice.hmac("HmacSHA256", secrets.getValue(device), content)
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** One chat socket: dialogs one after another. */
    private inner class ChatSession : WebSocketListener() {
        private var dialogId = 0
        private var tts = true
        /** Uplink PCM not yet a whole 10 ms block. */
        private var pending = ByteArray(0)
        private var speechMs = 0
        private var silentMs = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "speakerList" -> webSocket.send(JSONObject().put("code", 200).put("speakerList", JSONArray(voices.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("role", it.role).put("type", it.type)
                })).toString())
                "start", "multi_start" -> {
                    chatStarts += message
                    dialogId = message.getInt("dialogId")
                    tts = message.optBoolean("tts", true)
                    pending = ByteArray(0)
                    speechMs = 0
                    silentMs = 0
                }
                "stop" -> if (message.optInt("dialogId") == dialogId && speechMs > 0) answer(webSocket, "speech of $speechMs ms")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            pending += bytes.toByteArray()
            val block = 10 * BYTES_PER_MS
            while (pending.size >= block) {
                if (rms(pending.copyOf(block)) > SPEECH_RMS) {
                    speechMs += 10 + silentMs
                    silentMs = 0
                } else if (speechMs > 0) {
                    silentMs += 10
                    if (silentMs >= END_OF_SPEECH_MS) answer(webSocket, "speech of $speechMs ms")
                }
                pending = pending.copyOfRange(block, pending.size)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun answer(ws: WebSocket, question: String) {
            speechMs = 0
            silentMs = 0
            heard += question
            ws.send(JSONObject().put("code", 200).put("dialogId", dialogId).put("textResult", question).put("definite", true).toString())
            val answer = "You said $question."
            val pieces = answer.chunked(8)
            pieces.forEachIndexed { i, piece ->
                ws.send(JSONObject().put("code", 200).put("dialogId", dialogId).put("responseText", piece)
                    .put("conversationFinish", i == pieces.lastIndex).toString())
            }
            if (!tts) return
            val audio = speech(answer).toList().chunked(3200).map { it.toByteArray() } + listOf(ByteArray(8))
            audio.forEachIndexed { index, piece ->
                ws.send(ByteBuffer.allocate(16 + piece.size).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(dialogId).putInt(index).putLong(0).put(piece).array().toByteString())
            }
        }
    }

    companion object {
        private const val SPEECH_RMS = 500.0
        /** The silence after which the cloud takes a stretch of speech as said. */
        private const val END_OF_SPEECH_MS = 300

        private fun rms(pcm: ByteArray): Double {
            val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            var sum = 0.0
            while (samples.hasRemaining()) samples.get().toDouble().let { sum += it * it }
            return sqrt(sum / samples.capacity())
        }
    }
}
