/*
 * Posts block to the Handler, now or after delayMillis, printing any Exception it throws rather
 * than letting it escape on the handler's thread.
 */
package com.daltenix.tts

import android.os.Handler

object HandlerUtils {

fun post(handler: Handler, block: () -> Unit): Boolean {
    return handler.post {
        try {
            block();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
}

fun postDelayed(handler: Handler, block: () -> Unit, delayMillis: Long): Boolean {
    return handler.postDelayed({
        try {
            block();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }, delayMillis);
}
}
