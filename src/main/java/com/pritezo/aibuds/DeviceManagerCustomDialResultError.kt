/*
 * Reports a failed dial packaging to the Flutter caller as error code "-1", using the throwable's
 * message, which may be null.
 */
package com.pritezo.aibuds

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DeviceManagerCustomDialResultError(
    private val result: MethodChannel.Result
) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        Log.e("packageCustomDial", it.toString())
        result.error("-1", it.message, null)
    }
}
