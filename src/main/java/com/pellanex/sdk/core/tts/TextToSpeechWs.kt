/*
 * Streams text-to-speech over a single shared WebSocket and reports status, audio chunks, errors
 * and completion to the caller's ITextToSpeechStreamCallback. A request first checks SDK
 * authentication and loads auth info, then reuses or opens the socket and sends START_SESSION.
 * When the server answers SESSION_STARTED, the text goes out as 200-character TASK_REQUEST
 * messages followed by FINISH_SESSION. The socket, the current request id, callback and finished
 * flag all live on the singleton. Every listener event first compares its socket with the current
 * one, so events from a replaced socket never reach the newer request.
 */
package com.pellanex.sdk.core.tts

import android.util.Log
import com.google.gson.Gson
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.TaggedLogger
import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.SobLog
import com.pellanex.sdk.utils.StarburstConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * 用于处理文字转语音的WebSocket
 */
class TextToSpeechWs private constructor() {
    private val TAG = "TextToSpeechWs"
    /**
     * Rebuilt for each new connection from the global OkHttp client.
     */
    private var client: OkHttpClient? = null
    private var ws: WebSocket? = null
    /**
     * Socket handed to close(); its close events may still finish the request after ws has been
     * set to null.
     */
    private var closedWs: WebSocket? = null
    /**
     * wsLock guards swapping ws, while sendLock guards pendingMessages and each send.
     */
    private val wsLock = Any()
    private val sendLock = Any()
    private var isOpen = false

    private var authInfo: AuthInfoRes? = null
    private var streamCallback: ITextToSpeechStreamCallback? = null
    /**
     * Reported as the request id for binary audio, failures and closes, and used when a text reply
     * carries no req_id.
     */
    private var currentReqId: String? = null
    /**
     * Set once onCompleted has fired, so each request completes at most once across session end,
     * error, failure, close and replacement.
     */
    private var isFinished = false
    /**
     * Messages given to send while the socket is not open; onOpen flushes them after the
     * start-connection frame.
     */
    private val pendingMessages: Queue<String> = LinkedList<String>()
    /**
     * Text held until the server confirms the session.
     */
    private var pendingSessionText: String? = null

    companion object {
        @Volatile
        private var cachedInstance: TextToSpeechWs? = null

        /**
         * Lazily created singleton; the second null check inside synchronized stops two threads
         * from each building an instance.
         */
        val instance: TextToSpeechWs
            get() = cachedInstance ?: synchronized(this) {
                cachedInstance ?: TextToSpeechWs().also { cachedInstance = it }
            }
    }

    /**
     * Starts one streaming synthesis; every result arrives through callback, and a new call ends
     * any request still running.
     */
    fun textToSpeechByWsStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        callback: ITextToSpeechStreamCallback
    ) {
        // Both failure paths here return before any shared state changes, so a running request is
        // left untouched.
        if(!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            callback.onError(-1002, "Not Authentication")
            return
        }

        if (text.isEmpty()) {
            callback.onError(-1003, "text is empty")
            return
        }
        // The per-request state lives on the shared singleton and is set before auth loads. A
        // request still running is ended for its own caller and its socket dropped first, so none
        // of its audio or completion reaches this one.
        val lastCallback = streamCallback
        if (lastCallback != null && !isFinished) {
            isFinished = true
            synchronized(wsLock) { ws?.cancel(); ws = null; isOpen = false }
            // An earlier request with no id completes with an empty string.
            lastCallback.onCompleted(currentReqId ?: "")
        }
        streamCallback = callback
        closedWs = null
        currentReqId = reqId
        isFinished = false
        pendingSessionText = text

        AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().sdkContext, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                if (authInfoRes == null) {
                    callback.onError(-1002, "authentication error")
                    return
                }
                // Stored on the singleton so ensureWsConnected can build headers and onFailure can
                // pass it to handleUnauthorized.
                authInfo = authInfoRes

                DebugLogger.logBuilder(
                    StringBuilder("textToSpeechByWsStream params => companyId=").append(companyId)
                        .append(", reqId=").append(reqId)
                        .append(", textLen=").append(text.length)
                        .append(", speedRatio=").append(speedRatio)
                        .append(", voiceType=").append(voiceType)
                        .append(", encoding="),
                    encoding,
                    TAG
                )

                ensureWsConnected(companyId, object : InternalConnectCallback {
                    override fun onSuccess() {
                        // Only the session start is sent here; the text waits for the server's
                        // SESSION_STARTED reply.
                        sendStartSession(reqId, speedRatio, voiceType, encoding)
                    }

                    override fun onError(code: Int, msg: String) {
                        callback.onError(code, msg)
                    }
                })
            }

            override fun onLoadFailed() {
                callback.onError(-1002, "authentication error")
            }
        })
    }

    /**
     * Calls callback.onSuccess at once when the current socket is open; otherwise opens a new
     * socket and calls it from onOpen, or reports -1002 when no auth info has been loaded.
     */
    private fun ensureWsConnected(companyId: String, callback: InternalConnectCallback) {
        // 检查当前连接状态，如果已连接则直接回调
        synchronized(wsLock) {
            if (ws != null && isOpen) {
                SobLog.d(TAG, "ensureWsConnected: already connected")
                callback.onSuccess()
                return
            }

            val authInfo = authInfo
            if (authInfo == null) {
                callback.onError(-1002, "AuthInfo is null")
                return
            }

            // Drops the old socket and clears the queue so an earlier request's messages are not
            // sent on the new connection.
            ws?.cancel()
            synchronized(sendLock) { pendingMessages.clear() }

            // 基于全局 OkHttpClient 创建新的 client
            client = OkHttpUtils.getInstance(). okHttpClient.newBuilder().build()

            val wsUrl = NetworkConstants.getTextToSpeechStreamUrl()
            SobLog.d(TAG, "ensureWsConnected wsUrl => " + wsUrl)

            val requestBuilder = Request.Builder()
                .url(wsUrl)
                .addHeader("companyId", companyId)
                .addHeader("appId", authInfo.appId)
                .addHeader("token", authInfo.token)
                .addHeader("productKey", authInfo.productKey)
                .addHeader("deviceName", authInfo.deviceName)
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", authInfo.businessSign)
                .addHeader("signMethod", "hmacsha256")

            SobLog.d(TAG, "ensureWsConnected headers => companyId=$companyId, appId=${authInfo.appId}, productKey=${authInfo.productKey}, deviceName=${authInfo.deviceName}, timestamp=${AliAgentImpl.sGetSignTimestamp}, sign=${authInfo.businessSign}")

            // Debug headers come after the fixed ones; addHeader appends, so a repeated name is
            // sent with both values.
            val debugHeader = StarburstConfig.debugConfig
            debugHeader?.let {
                SobLog.d(TAG, "addHeader debug ==> " + Gson().toJson(debugHeader))
                for ((key,value) in debugHeader.entries) {
                    requestBuilder.addHeader(key, value)
                    SobLog.d(TAG, "addHeader ==> $key ==> $value")
                }
            }

            val request = requestBuilder.build()
            // Assigned while still holding wsLock, so listener callbacks that compare against ws
            // see this socket from the start.
            ws = client?.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(wsLock) {
                        // Events from a socket that has since been cancelled or replaced are
                        // dropped.
                        if (ws !== webSocket) return
                    }
                    ws = webSocket
                    isOpen = true
                    // The start-connection frame must precede any queued JSON messages.
                    sendStartConnection()

                    var msg: String?
                    while (pendingMessages.poll().also { msg = it } != null) {
                        send(msg!!)
                    }
                    // A new connection starts the session once it is open.
                    callback.onSuccess()
                }

                // Text frames are JSON status replies; the event and code decide between status,
                // next step, error and completion.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    SobLog.d(TAG, "TTS WebSocket onMessage text: $text")
                    synchronized(wsLock) {
                        if (ws !== webSocket) return
                    }
                    // With no callback registered the reply is only logged.
                    streamCallback?.let { localCallback ->
                        try {
                            val resp = Gson().fromJson(text, TtsTextResp::class.java)
                            val reqId = resp.req_id ?: (currentReqId ?: "")
                            // A reply without a code counts as success.
                            val code = resp.code ?: 0
                            val event = resp.event ?: ""

                            if (code == 0) {
                                when (event) {
                                    "SESSION_STARTED" -> {
                                        localCallback.onStatus(reqId, "SESSION_STARTED", text)
                                        // The confirmed session is what triggers sending the text
                                        // and then FINISH_SESSION.
                                        sendTaskRequestsAfterSessionStarted()
                                    }
                                    "SESSION_FINISHED" -> {
                                        localCallback.onStatus(reqId, "SESSION_FINISHED", text)
                                        if (!isFinished) {
                                            isFinished = true
                                            localCallback.onCompleted(reqId)
                                        }
                                    }
                                    "TASK_RESULT" -> {
                                        localCallback.onStatus(reqId, "TASK_RESULT", text)
                                    }
                                    else -> {
                                        localCallback.onStatus(reqId, event.ifEmpty { "UNKNOWN" }, text)
                                    }
                                }
                            } else {
                                localCallback.onError(code, resp.message ?: "tts error")
                                if (!isFinished) {
                                    isFinished = true
                                    localCallback.onCompleted(reqId)
                                }
                            }
                        } catch (e: Exception) {
                            SobLog.d(TAG, "TTS WebSocket parse text message error: " + e.message)
                            localCallback.onError(-1005, "parse text message error: " + e.message)
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    synchronized(wsLock) {
                        if (ws !== webSocket) return
                    }
                    val localCallback = streamCallback ?: return
                    val reqId = currentReqId ?: ""
                    SobLog.d(TAG, "TTS WebSocket onMessage binary, reqId=" + reqId + ", size=" + bytes.size)
                    try {
                        // Every binary frame is passed on whole with the last flag false; the end
                        // of audio is signalled only through onCompleted.
                        localCallback.onAudioChunk(reqId, bytes.toByteArray(), false)
                    } catch (e: Exception) {
                        SobLog.d(TAG, "TTS WebSocket binary message error: " + e.message)
                        localCallback.onError(-1006, "binary message error: " + e.message)
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    DebugLogger.logBuilder(
                        StringBuilder("TTS WebSocket onFailure: t=").append(t.javaClass.simpleName)
                            .append(", msg=").append(t.message)
                            .append(", respCode=").append(response?.code)
                            .append(", respMsg="),
                        response?.message,
                        TAG
                    )
                    // Response details are logged before the socket check, so failures of replaced
                    // sockets are logged too.
                    if (response != null) {
                        SobLog.d(TAG, "TTS WebSocket onFailure respHeaders=" + response.headers)
                        var bodyStr = ""
                        try {
                            // peekBody reads a copy, leaving the response body itself unconsumed.
                            bodyStr = response.peekBody(Long.MAX_VALUE).string()
                        } catch (ignored: Exception) {
                        }
                        TaggedLogger.logText("TTS WebSocket onFailure respBody=", bodyStr, TAG)
                    }
                    synchronized(wsLock) {
                        if (ws !== webSocket) return
                    }
                    // Only the current socket's failure reaches this point; ws is cleared so the
                    // next request opens a fresh connection.
                    isOpen = false
                    synchronized(wsLock) {
                        ws = null
                    }
                    // 交给 AuthInfoManager 处理未授权的失败响应
                    AuthInfoManager.handleUnauthorized(StarBurstSdk.getInstance().sdkContext, authInfo, t, response)

                    val localCallback = streamCallback
                    val reqId = currentReqId ?: ""
                    if (localCallback != null) {
                        // The caller gets -1001 first and then, if the request was still running,
                        // onCompleted.
                        localCallback.onError(-1001, t.message ?: "ws failure")
                    }

                    if (localCallback != null && !isFinished) {
                        isFinished = true
                        localCallback.onCompleted(reqId)
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    SobLog.d(TAG, "TTS WebSocket onClosing code=" + code + ", reason=" + reason)
                    // A closed socket that a newer one or a newer request has replaced leaves their state
                    // alone.
                    synchronized(wsLock) {
                        // Passes for the current socket, or, once ws is null, for the socket
                        // handed to close(); a new request resets closedWs to null, so an old
                        // socket closing afterwards returns here.
                        if (ws !== webSocket && (ws != null || closedWs !== webSocket)) return
                    }
                    isOpen = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    SobLog.d(TAG, "TTS WebSocket onClosed code=" + code + ", reason=" + reason)
                    synchronized(wsLock) {
                        if (ws !== webSocket && (ws != null || closedWs !== webSocket)) return
                    }
                    // A normal close that was not preceded by SESSION_FINISHED still completes the
                    // request once.
                    isOpen = false
                    synchronized(wsLock) {
                        ws = null
                    }

                    val localCallback = streamCallback
                    val reqId = currentReqId ?: ""

                    if (localCallback != null && !isFinished) {
                        isFinished = true
                        localCallback.onCompleted(reqId)
                    }
                }
            })
        }
    }

    /**
     * Queues the message while the socket is missing or not open; otherwise encodes it with
     * VolcTtsWsFrame.encodeJsonRequest and reports -1004 if OkHttp refuses the frame.
     */
    private fun send(msg: String) {
        synchronized(sendLock) {
            SobLog.d(TAG, "TTS WebSocket try send msg => " + msg)
            if (ws == null || !isOpen) {
                SobLog.d(TAG, "TTS WebSocket not open, enqueue msg")
                pendingMessages.offer(msg)
                return
            }

            val frame = VolcTtsWsFrame.encodeJsonRequest(msg)
            val ok = ws?.send(frame) ?: false
            if (!ok) {
                SobLog.d(TAG, "TTS WebSocket send failed")
                val localCallback = streamCallback
                if (localCallback != null) {
                    localCallback.onError(-1004, "ws send failed")
                }
            } else {
                SobLog.d(TAG, "TTS WebSocket send success")
            }
        }
    }

    /**
     * Same queue-or-send rule as send, but encodes through
     * VolcSpeechV1Protocol.encodeJsonFullClientRequest.
     */
    private fun sendJsonAsFullClientRequest(json: String) {
        synchronized(sendLock) {
            if (ws == null || !isOpen) {
                pendingMessages.offer(json)
                return
            }
            val frame = VolcSpeechV1Protocol.encodeJsonFullClientRequest(json)
            val ok = ws?.send(frame) ?: false
            if (!ok) {
                val localCallback = streamCallback
                if (localCallback != null) {
                    localCallback.onError(-1004, "ws send failed")
                }
            }
        }
    }

    /**
     * Tells the server no more text follows in this session; req_params is sent as an empty
     * object.
     */
    private fun sendFinishSession() {
        // Without a device name each call draws a new random uid, so messages of one session can
        // carry different uids.
        val deviceName = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()

        val payload = LinkedHashMap<String, Any>()
        payload["user"] = mapOf("uid" to deviceName)
        payload["namespace"] = "BidirectionalTTS"
        payload["event"] = "FINISH_SESSION"
        payload["req_params"] = LinkedHashMap<String, Any>()

        val json = Gson().toJson(payload)
        SobLog.d(TAG, "sendFinishSession json => $json")
        send(json)
    }

    /**
     * Written straight to the socket, bypassing the queue and JSON framing, so it only goes out
     * when ws is set, as in onOpen.
     */
    private fun sendStartConnection() {
        // 12 字节的开始连接帧：[0x13, 0x20, 0x00, 0x00] 后接两个值为 0 的 4 字节整数
        val payloadSize = 0
        val header = ByteArray(12)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
        buffer.put(0x13.toByte())
        buffer.put(0x20.toByte())

        buffer.put(0x00.toByte())

        buffer.put(0x00.toByte())

        buffer.putInt(payloadSize)
        buffer.putInt(payloadSize)

        ws?.send(header.toByteString())
    }

    /**
     * Builds the START_SESSION message; speaker, speed and request id come from the caller, while
     * sample rate and timestamps are fixed.
     */
    private fun sendStartSession(reqId: String, speedRatio: Float, voiceType: String, encoding: String?) {
        val deviceName = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()

        val additions = LinkedHashMap<String, Any>()
        additions["disable_markdown_filter"] = false

        val audioParams = LinkedHashMap<String, Any>()
        // A null encoding falls back to mp3.
        audioParams["format"] = encoding ?: "mp3"
        audioParams["sample_rate"] = 24000
        audioParams["enable_timestamp"] = true

        val reqParams = LinkedHashMap<String, Any>()
        reqParams["speaker"] = voiceType
        reqParams["audio_params"] = audioParams
        // additions is sent as a JSON string inside the request, not as a nested object.
        reqParams["additions"] = Gson().toJson(additions)
        reqParams["speed_ratio"] = speedRatio
        reqParams["req_id"] = reqId

        val bodyMap = LinkedHashMap<String, Any>()
        bodyMap["user"] = mapOf("uid" to deviceName)
        bodyMap["namespace"] = "BidirectionalTTS"
        bodyMap["event"] = "START_SESSION"
        bodyMap["req_params"] = reqParams

        val json = Gson().toJson(bodyMap)
        SobLog.d(TAG, "sendStartSession json => $json")
        send(json)
    }

    private fun sendTaskRequestsAfterSessionStarted() {
        // With no pending text nothing is sent, not even FINISH_SESSION.
        val text = pendingSessionText ?: return

        val deviceName = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()
        // Task ids append the chunk index, e.g. request "r1" with three chunks gives r1-0, r1-1
        // and r1-2.
        val baseReqId = currentReqId ?: UUID.randomUUID().toString()

        // 按 200 字符的块大小切分文本
        val maxChunkSize = 200
        val chunks = ArrayList<String>()
        var start = 0
        val length = text.length
        while (start < length) {
            // A 450-character text yields chunks [0,200), [200,400) and [400,450); the last one is
            // shorter.
            val end = (start + maxChunkSize).coerceAtMost(length)
            val chunk = text.substring(start, end)
            chunks.add(chunk)
            start = end
        }

        SobLog.d(TAG, "sendTaskRequestsAfterSessionStarted, chunkCount=" + chunks.size)

        for ((i, chunk) in chunks.withIndex()) {
            val taskId = baseReqId + "-" + i

            val reqParams = LinkedHashMap<String, Any>()
            reqParams["text"] = chunk
            reqParams["task_id"] = taskId

            val bodyMap = LinkedHashMap<String, Any>()
            bodyMap["user"] = mapOf("uid" to deviceName)
            bodyMap["namespace"] = "BidirectionalTTS"
            bodyMap["event"] = "TASK_REQUEST"
            bodyMap["req_params"] = reqParams

            val json = Gson().toJson(bodyMap)
            SobLog.d(TAG, "sendTaskRequest index=" + i + ", taskId=" + taskId + ", json=" + json)
            send(json)
        }

        // Sent after every chunk, so the server sees all TASK_REQUEST messages before the session
        // finish.
        sendFinishSession()
    }

    /**
     * Closes the current socket with code 1000 and clears ws and isOpen at once; the request
     * itself is completed later by onClosing or onClosed through closedWs.
     */
    fun close() {
        synchronized(wsLock) {
            if (ws != null) {
                try {
                    SobLog.d(TAG, "TTS WebSocket close()")
                    // Recorded before closing so the later close callbacks still recognise this
                    // socket after ws is cleared.
                    closedWs = ws
                    ws?.close(1000, "normal close")
                } catch (e: Exception) {
                    Log.e(TAG, "TTS WebSocket close error: ${e.message}")
                } finally {
                    ws = null
                    isOpen = false
                }
            }
        }
    }

    /**
     * Every field is nullable so replies missing a field still parse; callers supply the defaults.
     */
    data class TtsTextResp(
        val event: String? = null,
        val code: Int? = null,
        val message: String? = null,
        val req_id: String? = null
    )

    /**
     * Lets ensureWsConnected report whether a usable socket exists; onSuccess may run on the
     * OkHttp listener thread.
     */
    interface InternalConnectCallback {
        fun onSuccess()
        fun onError(code: Int, msg: String)
    }
}
