/*
 * start opens the socket and, once it opens, sends START and then calls onReady; write streams
 * audio and finish asks for the last results. A socket failure also reaches onResult, and onClose
 * marks the end.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.AsrLanguage
import com.daltenix.ctc.base.AsrModel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Domestic real-time recognition over a WebSocket: a START frame with the model, binary PCM
 * (16 kHz, 16-bit, mono), a FINISH frame. Each reply ({"err_no":0,"type":"MID_TEXT"|"FIN_TEXT",
 * "result":...}) goes to onResult; onClose follows the socket's end.
 */
class RealTimeAsr(
    private val model: AsrModel,
    private val onResult: (String) -> Unit,
    private val onClose: () -> Unit,
) {
    private var socket: WebSocket? = null

    fun start(onReady: () -> Unit) {
        // The device record is read when start is called, not when the socket opens.
        val key = AppContainer.getInstance().getCachedKeyResult()
        val request = Request.Builder().url(ServerSettings.url("wss://api.service.example/service/asr/realtime")).build()
        socket = OkHttpClient().openWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The Chinese model gets dev_pid 15372 and every other language gets 1737; cuid
                // and ak come from the device record.
                val data = JSONObject()
                    .put("dev_pid", if (model.language == AsrLanguage.ZH) 15372 else 1737)
                    .put("lan", model.language.code)
                    .put("cuid", key.deviceId)
                    .put("ak", key.overSeaAk)
                    .put("format", "pcm")
                    .put("sample", 16000)
                webSocket.send(JSONObject().put("type", "START").put("data", data).toString())
                // onReady fires only after START is queued, so audio written from it follows the
                // START frame.
                onReady()
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onResult(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close completes the closing handshake, after which
                // onClosed calls onClose.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClose()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure reaches onResult as an err_no -1 reply in the server's shape, and then
                // onClose ends the session.
                onResult(JSONObject().put("err_no", -1).put("err_msg", t.message.orEmpty()).toString())
                onClose()
            }
        })
    }

    fun write(bytes: ByteArray) {
        socket?.send(bytes.toByteString())
    }

    /** Ends the audio; the server answers the last results and closes. */
    fun finish() {
        // The socket stays open so that the last results can still arrive.
        socket?.send(JSONObject().put("type", "FINISH").toString())
    }

    fun cancel() {
        // Cancelling drops the connection without a close handshake, and nulling the field makes
        // later write and finish calls no-ops.
        socket?.cancel()
        socket = null
    }
}
