package com.daltenix.tts

import android.os.Handler

fun Handler.post(block: () -> Unit): Boolean {
    // Exceptions from block are printed and swallowed, so they do not reach the Handler's thread.
    return this.post {
        try {
            block();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
}

fun Handler.postDelayed(block: () -> Unit, delayMillis: Long): Boolean {
    return this.postDelayed({
        try {
            block();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }, delayMillis);
}
