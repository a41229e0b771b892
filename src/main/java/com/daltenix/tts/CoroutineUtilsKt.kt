/*
 * Helpers that keep ordinary exceptions from crashing coroutines and I/O: createScope builds a
 * scope whose children fail independently, and whose uncaught Exceptions go to an error callback
 * that prints them by default.
 */
package com.daltenix.tts

import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

fun createScope(context: CoroutineContext): CoroutineScope {
    // SupervisorJob keeps one failed child from cancelling its siblings or the scope.
    return CoroutineScope(context + SupervisorJob() + createExceptionHandler())
}

fun createExceptionHandler(onError: (Exception) -> Unit = ExceptionPrinter): CoroutineExceptionHandler {
    return object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Throwables that are not Exception, such as OutOfMemoryError, are rethrown rather
            // than passed to onError.
            if (exception !is Exception) {
                throw exception
            }
            // If onError itself throws, that exception is caught and printed here.
            try {
                onError(exception)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

fun Closeable.closeQuietly() {
    try {
        close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun OkHttpClient.openWebSocket(request: Request, listener: WebSocketListener): WebSocket =
    newWebSocket(request, SafeWebSocketListener(listener))
