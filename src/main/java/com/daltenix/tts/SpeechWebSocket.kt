/*
 * Speaks a framed text and binary protocol over an OkHttp WebSocket and reports results to a
 * SpeechListener. Outgoing messages get Path, X-RequestId and X-Timestamp headers. Binary frames
 * also carry a two-byte header-length prefix. Incoming frames are split back into a lowercase
 * header map and a body. connect() must run first: sends are dropped until onOpen sets connected.
 * Each connect() bumps sessionCount, so close and failure callbacks from a replaced socket are
 * ignored.
 */
package com.daltenix.tts

import android.util.Log
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket client for Azure Speech Service
 */
class SpeechWebSocket(
    private val url: String,
    private val subscriptionKey: String,
    private val listener: SpeechListener
) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Null until the first connect(), then replaced by each later connect().
     */
    private var webSocket: WebSocket? = null
    /**
     * connect() overwrites this, so a value passed to setRequestId before connecting is lost. Set
     * it after connect() for it to reach outgoing frames.
     */
    private var requestId: String = generateRequestId()
    /**
     * Fixed for the life of this instance and sent as X-ConnectionId on every connect, so
     * reconnects reuse it.
     */
    private val connectionId: String = generateRequestId()

    /**
     * Written from OkHttp callback threads and read by senders. It gates sendText and sendBinary.
     */
    @Volatile
    private var connected = false

    /**
     * Counts connect() calls so callbacks from a replaced socket can be told apart.
     */
    @Volatile
    private var sessionCount = 0

    /**
     * Set the request ID for this WebSocket session
     * @param newRequestId The request ID to use
     */
    fun setRequestId(newRequestId: String) {
        // Affects only frames built from now on. The next connect() replaces it.
        requestId = newRequestId
        Log.d(TAG, "Set request ID to: $requestId")
    }

    /**
     * Get the current request ID for this WebSocket session
     * @return The current request ID
     */
    fun getRequestId(): String {
        return requestId
    }

    /**
     * WebSocket listener interface
     */
    interface SpeechListener {
        fun onOpen()
        fun onClosed(code: Int, reason: String)
        fun onMessage(path: String, headers: Map<String, String>, body: String?, bodyBytes: ByteArray?)
        fun onError(error: String)
    }

    /**
     * Connect to WebSocket
     */
    fun connect() {
        Log.d(TAG, "Connecting to: $url")

        // Reset or generate request ID for new connection
        requestId = generateRequestId()

        val request = Request.Builder()
            .url(url)
            .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
            .addHeader("X-ConnectionId", connectionId)
            .build()

        // Incremented before the old socket is closed. For example, after a second connect
        // sessionCount is 2, so the old socket's onClosed, captured with session 1, returns early.
        val session = ++sessionCount
        webSocket?.close(1000, null)
        // Sends are dropped from here until the new socket's onOpen sets this back to true.
        connected = false

        webSocket = WebSocketHelper.newWebSocket(client, request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected")
                connected = true
                listener.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text WebSocket message
                Log.d(TAG, "Received text message: ${text.take(200)}...")
                handleTextMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary WebSocket message
                val byteArray = bytes.toByteArray()
                Log.d(TAG, "Received binary message: ${byteArray.size} bytes")
                handleBinaryMessage(byteArray)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code - $reason")
                // Echoing the close completes the handshake, so onClosed, and with it the listener's onClosed,
                // follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code - $reason")
                // Returning early keeps a replaced socket's close from marking the current socket
                // disconnected or notifying the listener.
                if (session != sessionCount) return
                connected = false
                listener.onClosed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                // A failure with a null message is reported as "Unknown error".
                if (session != sessionCount) return
                connected = false
                listener.onError(t.message ?: "Unknown error")
            }
        })
    }

    /**
     * Send a text message
     */
    fun sendText(path: String, contentType: String, body: String) {
        // Messages sent while disconnected are not queued; they are logged and discarded.
        if (!connected) {
            Log.w(TAG, "Cannot send message: not connected")
            return
        }

        val message = buildTextHeaders(path, contentType, body)
        Log.d(TAG, "Sending text message: $path")
        webSocket?.send(message)
    }

    /**
     * Send a binary message
     */
    fun sendBinary(path: String, contentType: String?, body: ByteArray?) {
        if (!connected) {
            val msg = "Cannot send message: not connected"
            Log.w(TAG, msg)
            LogUtils.log(msg, TAG)
            return
        }

        val frame = buildBinaryFrame(path, contentType, body)
        // A null body is logged as 0 bytes, and the frame then carries headers only.
        val bodySize = body?.size ?: 0
        Log.d(TAG, "Sending binary message: $path, ${bodySize} bytes")
        LogUtils.log("Sending binary message: $path, ${bodySize} bytes", TAG)
        webSocket?.send(frame.toByteString())
    }

    /**
     * Check if connected
     */
    val isConnected: Boolean get() = connected

    /**
     * Build text WebSocket message headers and body
     */
    private fun buildTextHeaders(path: String, contentType: String, body: String): String {
        val headers = StringBuilder()
        headers.append("Path: $path\r\n")
        headers.append("X-RequestId: $requestId\r\n")
        headers.append("X-Timestamp: ${currentTimestamp()}\r\n")
        headers.append("Content-Type: $contentType\r\n")
        // The CRLF CRLF pair is the separator that handleTextMessage splits incoming text on.
        headers.append("\r\n") // Empty line before body
        headers.append(body)
        return headers.toString()
    }

    /**
     * Build binary WebSocket message
     */
    private fun buildBinaryFrame(path: String, contentType: String?, body: ByteArray?): ByteArray {
        val headers = StringBuilder()
        headers.append("Path: $path\r\n")
        headers.append("X-RequestId: $requestId\r\n")
        headers.append("X-Timestamp: ${currentTimestamp()}\r\n")
        // A null or empty content type leaves out the Content-Type header entirely.
        if (!contentType.isNullOrEmpty()) {
            headers.append("Content-Type: $contentType\r\n")
        }
        val headerString = headers.toString()
        val headerBytes = headerString.toByteArray(Charsets.US_ASCII)
        val headerSize = headerBytes.size

        // Build: [header size (2 bytes)] + [headers] + [body]
        val output = ByteArrayOutputStream()
        // The header length is written big-endian in two bytes, so it must stay at most 65535. For
        // example, 300 = 0x012C is written as 0x01 then 0x2C.
        output.write((headerSize shr 8) and 0xFF) // High byte
        output.write(headerSize and 0xFF) // Low byte
        output.write(headerBytes)
        if (body != null) {
            output.write(body)
        }
        return output.toByteArray()
    }

    /**
     * Handle incoming text message
     */
    private fun handleTextMessage(data: String) {
        try {
            // limit = 2 keeps any CRLF CRLF inside the body as part of the body. A message with no
            // separator is parsed as headers only, with body "".
            val parts = data.split("\r\n\r\n", limit = 2)
            val headers = parseHeaders(parts[0])
            val body = if (parts.size > 1) parts[1] else ""
            // A frame without a Path header is still delivered, with an empty path.
            val path = headers["path"] ?: ""
            Log.d(TAG, "Text message path: $path")
            listener.onMessage(path, headers, body, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing text message", e)
        }
    }

    /**
     * Handle incoming binary message
     */
    private fun handleBinaryMessage(data: ByteArray) {
        try {
            if (data.size < 2) {
                Log.w(TAG, "Binary message too short")
                return
            }

            // This reverses the prefix from buildBinaryFrame: 0x01, 0x2C gives 300. Masking with
            // 0xFF stops a byte such as 0x80 from sign-extending to a negative number.
            val headerSize = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
            // A frame whose declared header length runs past its end is dropped.
            if (data.size < 2 + headerSize) {
                Log.w(TAG, "Binary message header incomplete")
                return
            }

            val headerString = String(data, 2, headerSize, Charsets.US_ASCII)
            val headers = parseHeaders(headerString)
            val bodyStart = 2 + headerSize
            // The body is null when nothing follows the headers. Binary frames pass null text and
            // text frames pass null bytes, so the listener can tell them apart.
            val bodyBytes = if (data.size > bodyStart) {
                data.copyOfRange(bodyStart, data.size)
            } else {
                null
            }
            val path = headers["path"] ?: ""
            Log.d(TAG, "Binary message path: $path, body size: ${bodyBytes?.size ?: 0}")
            listener.onMessage(path, headers, null, bodyBytes)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing binary message", e)
        }
    }

    /**
     * Parse message headers
     */
    private fun parseHeaders(headerString: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headerString.split("\r\n").forEach { line ->
            val colonIndex = line.indexOf(':')
            // Splitting at the first colon lets values contain colons, as in X-Timestamp. Lines
            // with no colon, or starting with one, are skipped. Keys are lowercased, so a "Path"
            // header is found as "path"; a repeated key keeps its last value.
            if (colonIndex > 0) {
                val key = line.substring(0, colonIndex).trim().lowercase()
                val value = line.substring(colonIndex + 1).trim()
                headers[key] = value
            }
        }
        return headers
    }

    /**
     * Generate a random request ID (16 bytes hex)
     */
    private fun generateRequestId(): String {
        // The 32 hex characters of a random UUID, with the dashes removed.
        return UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * Get current UTC timestamp in ISO format
     */
    private fun currentTimestamp(): String {
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe. The
        // output is UTC with millisecond precision.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /**
     * Close the connection; onClosed or onError follows
     */
    fun close() {
        // Does nothing before the first connect(). connected stays true until the socket's
        // onClosed or onFailure callback clears it.
        webSocket?.close(1000, null)
    }

    /**
     * Generate a new random request ID
     */
    fun resetRequestId() {
        // Unlike connect(), this keeps the current socket. Only the frames built afterwards carry
        // the new ID.
        requestId = generateRequestId()
        Log.d(TAG, "Generated new request ID: $requestId")
    }

    companion object {
        private const val TAG = "SpeechWebSocket"
    }
}
