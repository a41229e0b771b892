/*
 * Logs each dial install progress value and forwards it to the app-wide custom dial progress
 * callback; nothing is sent when that callback is null.
 */
package com.pritezo.aibuds

import android.util.Log

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.base.download.ProgressResult

import io.reactivex.rxjava3.functions.Consumer

internal object DialProgressConsumer : Consumer<ProgressResult<WKDialStyleAbility.InstallOutput>> {
    override fun accept(it: ProgressResult<WKDialStyleAbility.InstallOutput>) {
        Log.d("pushDial----", "${it.progress}")
        MyApplication.customDialProgress?.success(it.progress)
    }
}
