// Stand-in for the Aliyun IoT link SDK's thread helper (com.aliyun.alink.linksdk.tools), not
// served: runs a block on the main thread, at once when already on it.
package com.aliyun.alink.linksdk.tools

import android.os.Handler
import android.os.Looper

object ThreadTools {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
