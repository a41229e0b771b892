/*
 * Sits in the Rx dial chain between dial creation and the storage check. It logs the preview and
 * dial file paths, asks the device for its dial spaces, and pairs the output with the free byte
 * count.
 */
package com.pritezo.aibuds

import android.util.Log

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility

import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function

/**
 * Requests the device's dial spaces and pairs the created dial with the free space.
 */
internal object CreateOutputToSpaces :
    Function<WKDialStyleAbility.CreateOutput, SingleSource<out Pair<WKDialStyleAbility.CreateOutput, Long>>> {
    override fun apply(output: WKDialStyleAbility.CreateOutput): SingleSource<out Pair<WKDialStyleAbility.CreateOutput, Long>> {
        Log.d("createCustomDialAndInstall", "${output.previewFile.path}---${output.dialFile.path}")
        // PairWithFreeSpace takes the first space's free bytes, or 0 when there are no spaces, so
        // any non-empty dial file then fails the storage check.
        return DeviceManager.wearkit.dialAbility
            .requestSpaces()
            .map(PairWithFreeSpace(output))
    }
}
