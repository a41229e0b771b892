/*
 * Rx error handler for dial installs: logs the error on the UI thread and passes it to
 * DeviceManager.reportInstallFailure.
 */
package com.pritezo.aibuds

import android.util.Log

import com.dornerex.sdk.utils.ThreadUtils

import io.reactivex.rxjava3.functions.Consumer

/**
 * Reports an install failure on the UI thread.
 */
internal object InstallErrorReporter : Consumer<Throwable> {
    override fun accept(err: Throwable) {
        // Rx may deliver errors on a worker thread, so the work is posted to the UI thread.
        ThreadUtils.runOnUiThread {
            Log.e("WallpaperPush", "native.install_error err=$err")
            DeviceManager.reportInstallFailure(err)
        }
    }
}
