/*
 * Forwards WebSocket callbacks to delegate so that exceptions thrown by them do not reach OkHttp.
 * Until a failure is recorded, each callback is passed on; an exception thrown by any callback but
 * onFailure is reported through this class's own onFailure, then the socket is cancelled. After
 * the first onFailure every later callback, including further onFailure calls, is dropped.
 */
package com.daltenix.tts

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

internal class SafeWebSocketListener(
    private val delegate: WebSocketListener
) : WebSocketListener() {
    /**
     * Set by the first onFailure and never reset.
     */
    private val failed = AtomicBoolean()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (failed.get()) return
        try {
            delegate.onOpen(webSocket, response)
        } catch (e: Exception) {
            rejectUnhandledException(webSocket, e)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (failed.get()) return
        try {
            delegate.onMessage(webSocket, text)
        } catch (e: Exception) {
            rejectUnhandledException(webSocket, e)
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (failed.get()) return
        try {
            delegate.onMessage(webSocket, bytes)
        } catch (e: Exception) {
            rejectUnhandledException(webSocket, e)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        if (failed.get()) return
        try {
            delegate.onClosing(webSocket, code, reason)
        } catch (e: Exception) {
            rejectUnhandledException(webSocket, e)
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (failed.get()) return
        try {
            delegate.onClosed(webSocket, code, reason)
        } catch (e: Exception) {
            rejectUnhandledException(webSocket, e)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Lets only one failure through; for example a callback exception followed by a failure
        // from OkHttp reaches the delegate once.
        if (!failed.compareAndSet(false, true)) {
            return
        }
        try {
            delegate.onFailure(webSocket, t, response)
        } catch (e: Exception) {
            // WebSocket 已失败；用户回调异常不能传播到 OkHttp dispatcher 或覆盖原始失败。
            e.printStackTrace()
        } finally {
            // Runs even if the delegate threw; failures routed from callback exceptions pass a
            // null response.
            response?.closeQuietly()
        }
    }

    /** 回调抛出异常时按失败处理，并取消连接。 */
    private fun rejectUnhandledException(webSocket: WebSocket, throwable: Exception) {
        // The finally block still cancels if onFailure throws an Error; failures from cancel are
        // only printed.
        try {
            onFailure(webSocket, throwable, null)
        } finally {
            try {
                webSocket.cancel()
            } catch (cancelFailure: Exception) {
                cancelFailure.printStackTrace()
            }
        }
    }
}
