/*
 * Rx progress consumer for dial installs. It logs each progress value and forwards it to the
 * Flutter sink held in MyApplication.customDialProgress.
 */
package com.pritezo.aibuds

import android.util.Log

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.base.download.ProgressResult

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

/**
 * Forwards the install progress to the Flutter [EventChannel.EventSink], if one is attached.
 */
internal object InstallProgressReporter : Consumer<ProgressResult<WKDialStyleAbility.InstallOutput>> {
    override fun accept(it: ProgressResult<WKDialStyleAbility.InstallOutput>) {
        Log.d("WallpaperPush", "native.progress=${it.progress}")
        // With no sink attached, the value is only logged and then dropped.
        MyApplication.customDialProgress?.success(it.progress)
    }
}
