/*
 * Runs one multimodal session at a time. A caller takes an attempt number from registerCallback,
 * may run the token refresh through launchSessionTask, then calls openSession, which goes ahead
 * only while that attempt is current. Socket events pass through the gate's wrapped listener into
 * SessionProtocol, which records the session id and routes them to the held IAbaseSmart. Close,
 * failure, timeout and a bad URL all end in release, which clears the socket, session id and
 * callback, and only then tells the callback that was held before.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.MultimodalConfigOverrides
import com.daltenix.eyeEar.data.MultimodalSessionUpdate
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * The large-model multimodal session: a text session (questions in, answers, intents, cards and
 * reply audio out) on the same wire rules as the speech session (SessionProtocol). Each
 * registerCallback starts a connect attempt with its own generation of the ConnectionGate, so the
 * callbacks of a replaced or stopped attempt are dropped; an attempt that has no session within
 * the connect timeout fails with -1001.
 */
class SmartSessionManager private constructor() {

    /**
     * Every gate call names its attempt, which lets the gate tell the current attempt from a
     * replaced one.
     */
    private val gate = ConnectionGate()
    /**
     * With SupervisorJob, one failed timer or token task cancels neither the scope nor the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Read by the socket events; once release clears it, any later event reaches nobody.
     */
    private var callback: IAbaseSmart? = null
    private var webSocket: WebSocket? = null
    /**
     * Set from the session.created reply. Until then, submitted sessions and events carry only the
     * id they name themselves, if any.
     */
    private var sessionId: String? = null
    /**
     * Read once in each registerCallback, so beginSession only affects later attempts.
     */
    private var connectTimeoutMs = 10_000L

    companion object {
        private val instance by lazy { SmartSessionManager() }

        fun get(): SmartSessionManager = instance
    }

    /** Sets the connect timeout of the next attempts. */
    fun beginSession(timeoutMillis: Long) {
        connectTimeoutMs = timeoutMillis
    }

    fun registerCallback(block: IAbaseSmart): Long {
        // Copied so that the timer and its message use this value even if beginSession runs
        // meanwhile.
        val timeout = connectTimeoutMs
        // The new generation comes first, so the replaced socket's callbacks are dropped.
        val attempt = gate.beginConnecting(timeout)
        // cancel drops the old socket at once, with no close handshake.
        webSocket?.cancel()
        webSocket = null
        sessionId = null
        callback = block
        scope.launch {
            // With the default 10_000, an attempt still without a session after 10 s fails with
            // -1001, and the message names 10000ms.
            delay(timeout)
            gate.expireIfTimedOut(attempt) {
                val timedOut = callback
                // The callback is taken first because release clears it; onClosed, onFailure and
                // failSession do the same.
                release()
                timedOut?.onFailure(-1001, "会话连接超时（${timeout}ms）")
            }
        }
        // The caller keeps this number for launchSessionTask, openSession and failSession.
        return attempt
    }

    /** Runs task (the token refresh before a session) for this attempt; a failure fails it with 10088. */
    fun launchSessionTask(attempt: Long, task: suspend () -> Unit) {
        scope.launch {
            try {
                task()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failSession(attempt, 10088, "更新会话令牌失败: ${e.message}")
            }
        }
    }

    fun runIfCurrent(attempt: Long, action: () -> Unit): Boolean = gate.runIfCurrent(attempt, action)

    fun openSession(
        attempt: Long,
        configCode: String?,
        configModel: SmartOptionModel?,
        map: Map<String, String>?,
        block: IAbaseSmart,
    ) {
        // An attempt that was replaced, timed out or failed opens nothing.
        runIfCurrent(attempt) { connectSession(attempt, configCode, configModel, map, block) }
    }

    fun connectSession(
        attempt: Long,
        configCode: String?,
        configModel: SmartOptionModel?,
        map: Map<String, String>?,
        block: IAbaseSmart,
    ) {
        // Set again because connectSession may also be called directly.
        callback = block
        // Built before the socket opens, so it uses the ws token and device values as they are
        // now.
        val create = SessionProtocol.createMessage(configCode, configModel, map)
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // session.create must be the first message once the socket opens.
                gate.markAwaitingSession(attempt)
                webSocket.send(create)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Only session.created gives an id and makes the attempt ready. The same text is
                // still dispatched, so the callback also gets it through onMessage.
                SessionProtocol.createdSessionId(text)?.let {
                    sessionId = it
                    gate.markReady(attempt)
                }
                SessionProtocol.dispatch(text, callback)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                callback?.onAudioData(bytes.toByteArray())
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                val closed = callback
                release()
                closed?.onClosed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val failed = callback
                release()
                // With no HTTP response (a network error) the code is -1; a throwable without a
                // message falls back to its class name.
                failed?.onFailure(response?.code ?: -1, t.message ?: t.javaClass.simpleName)
            }
        }
        try {
            webSocket = SessionProtocol.open(gate.wrapListener(attempt, listener))
        } catch (e: IllegalArgumentException) {
            failSession(attempt, -1, "会话地址无效: ${e.message}")
        }
    }

    /** Fails the attempt, when it is still the current one. */
    fun failSession(attempt: Long, code: Int, message: String) {
        gate.runIfCurrent(attempt) {
            val failed = callback
            release()
            failed?.onFailure(code, message)
        }
    }

    private fun release() {
        gate.stop()
        webSocket?.cancel()
        webSocket = null
        sessionId = null
        callback = null
    }

    /**
     * True only while a socket is held and the gate is ready, that is, after session.created.
     */
    fun isSessionReady(): Boolean = webSocket != null && gate.isReady

    fun submitInputText(session: Session) {
        // Does nothing when there is no socket.
        webSocket?.send(SessionProtocol.submit(session, sessionId))
    }

    fun cancelResponse(session: Session) {
        webSocket?.send(SessionProtocol.event("response.cancel", sessionId, "response_id" to session.response_id))
    }

    fun closeSession(session: Session) {
        webSocket?.send(SessionProtocol.event("session.close", session.sessionId ?: sessionId))
        // OkHttp sends queued messages before the close frame, so session.close still goes out;
        // release then runs in onClosed.
        webSocket?.close(1000, "close")
    }

    fun updateMultimodalSession(llmChatCode: String?, voice: String?): Boolean {
        // Returns false when there is no socket, the session is not ready, or OkHttp refuses the
        // send.
        val socket = webSocket?.takeIf { isSessionReady() } ?: return false
        return socket.send(
            MultimodalSessionUpdate(SessionProtocol.newEventId(), MultimodalConfigOverrides(llmChatCode, voice)).toProtocolJson()
        )
    }
}
