/*
 * Reports a failed dial install on the UI thread to the app-wide custom dial progress callback;
 * nothing is reported when that callback is null.
 */
package com.pritezo.aibuds

import android.util.Log

import com.dornerex.sdk.utils.ThreadUtils
import com.pritezo.wearkit.apis.exception.WKFileTransferException

import io.reactivex.rxjava3.functions.Consumer

internal object DialInstallErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        ThreadUtils.runOnUiThread {
            Log.e("pushDial----  1 ", "$it")
            // File transfer errors send their error code as the code and their message as both
            // message and details.
            if (it is WKFileTransferException) {
                Log.e("pushDial----  2 ", "error = ${it.errorCode}   msg= ${it.message}")
                MyApplication.customDialProgress?.error(
                    "${it.errorCode}",
                    "${it.message}",
                    "${it.message}"
                )
            } else {
                // Any other throwable uses the fixed code ERROR.
                MyApplication.customDialProgress?.error("ERROR", "Error installing dial", it.message)
            }
        }
    }

}
