/*
 * Handles a failed custom dial install by switching to the UI thread, logging the error and
 * passing it to DeviceManager.reportInstallFailure.
 */
package com.pritezo.aibuds

import android.util.Log
import com.dornerex.sdk.utils.ThreadUtils
import io.reactivex.rxjava3.functions.Consumer

internal object DeviceManagerCustomDialInstallErrorConsumer : Consumer<Throwable> {
    override fun accept(err: Throwable) {
        ThreadUtils.runOnUiThread {
            Log.e("installPackagedCustomDial", err.toString())
            DeviceManager.reportInstallFailure(err)
        }
    }
}
