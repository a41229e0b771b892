/*
 * Singleton entry to the overseas speech calls: synthesis is handed to Audio2TextClient, and one
 * shared Recognizer streams dictation over a WebSocket that each start opens anew.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.AiGcBody
import com.daltenix.ctc.base.Text2AudioSilkyBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class AppServices private constructor() {

    companion object {
        private val singleton by lazy { AppServices() }
        /**
         * Built lazily once, so every caller of getRecognizer drives the same socket.
         */
        private val sharedRecognizer by lazy { Recognizer() }

        fun getInstance(): AppServices = singleton

        /** The shared streamed recognizer of speech to picture. */
        fun getRecognizer(): Recognizer = sharedRecognizer
    }

    suspend fun text2AudioSilky(body: Text2AudioSilkyBody, callback: (String) -> Unit) =
        Audio2TextClient.getInstance().text2AudioSilky(body, callback)

    /**
     * Streamed dictation over a WebSocket: a start frame with the language, then binary audio; each
     * reply frame ({"code":0,"data":{"status":..,"result":{"text":..}}}) goes to the handler.
     */
    class Recognizer {
        private var socket: WebSocket? = null

        fun start(asr: AiGcBody.Asr, handler: (String) -> Unit) {
            // Closing any earlier socket first keeps at most one stream open per Recognizer.
            release()
            val key = AppContainer.getInstance().getCachedKeyResult()
            // The device id from the cached record is added as the sn query after
            // ServerSettings.url has picked the server.
            val request = Request.Builder()
                .url(ServerSettings.url("wss://api.service.example/service/asr/iat") + "?sn=" + key.deviceId)
                .build()
            socket = OkHttpClient().openWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    // The language is sent as a text frame when the handshake completes.
                    webSocket.send(JSONObject().put("language", asr.language).toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) = handler(text)
            })
        }

        fun write(bytes: ByteArray) {
            // Before start, or after release, the socket is null and the audio is dropped.
            socket?.send(okio.ByteString.of(*bytes))
        }

        fun release() {
            // Code 1000 is the WebSocket normal closure, and nulling the field makes later writes
            // no-ops.
            socket?.close(1000, "release")
            socket = null
        }
    }
}
