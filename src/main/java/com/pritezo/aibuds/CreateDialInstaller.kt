/*
 * Chains dial creation into installation: after logging both file paths, it returns the wearkit
 * stream that installs the dial file and emits progress results.
 */
package com.pritezo.aibuds

import android.util.Log

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.base.download.ProgressResult

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object CreateDialInstaller : Function<WKDialStyleAbility.CreateOutput, ObservableSource<out ProgressResult<WKDialStyleAbility.InstallOutput>>> {
    override fun apply(it: WKDialStyleAbility.CreateOutput): ObservableSource<out ProgressResult<WKDialStyleAbility.InstallOutput>> {
        Log.d("createDial---", "${it.previewFile.path}---${it.dialFile.path}")
        // Only the dial file is installed; the preview file is just logged.
        return DeviceManager.wearkit.dialStyleAbility.installCustom(it.dialFile)
    }
}
