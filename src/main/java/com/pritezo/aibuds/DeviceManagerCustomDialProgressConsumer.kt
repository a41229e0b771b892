/*
 * Logs each install progress update and forwards the progress value to
 * MyApplication.customDialProgress. When that is null, the update is only logged.
 */
package com.pritezo.aibuds

import android.util.Log
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.functions.Consumer

internal object DeviceManagerCustomDialProgressConsumer :
    Consumer<ProgressResult<WKDialStyleAbility.InstallOutput>> {
    override fun accept(it: ProgressResult<WKDialStyleAbility.InstallOutput>) {
        Log.d("installPackagedCustomDial", it.progress.toString())
        MyApplication.customDialProgress?.success(it.progress)
    }
}
