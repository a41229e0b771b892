// Stand-in for the glasses/watch vendor SDK's thread helper (com.dornerex.sdk.utils), not served:
// runs a block on the main thread, at once when already on it.
package com.dornerex.sdk.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
