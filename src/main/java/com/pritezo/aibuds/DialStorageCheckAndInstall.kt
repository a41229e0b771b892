/*
 * Last gate before a custom dial is installed. It receives the created dial and the device's free
 * bytes, then either starts the custom install, whose progress stream passes downstream, or emits
 * a storage error so that nothing is sent to the device.
 */
package com.pritezo.aibuds

import android.util.Log

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.base.download.ProgressResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Installs the created dial file, or fails with a storage error when the file is larger
 * than the free space on the device.
 */
internal object DialStorageCheckAndInstall : Function<Pair<WKDialStyleAbility.CreateOutput, Long>, ObservableSource<out ProgressResult<WKDialStyleAbility.InstallOutput>>> {
    override fun apply(pair: Pair<WKDialStyleAbility.CreateOutput, Long>): ObservableSource<out ProgressResult<WKDialStyleAbility.InstallOutput>> {
        val output = pair.first
        val freeBytes = pair.second
        val binPayloadLen = output.dialFile.length()
        // The test is strictly greater. For example, a 300000-byte file with 250000 free bytes
        // fails, while equal sizes pass.
        return if (binPayloadLen > freeBytes) {
            Log.w("createCustomDialAndInstall", "DEVICE_STORAGE dialSize=$binPayloadLen freeBytes=$freeBytes")
            // Observable.error ends the stream without contacting the device, and downstream error
            // handlers receive the WKFileTransferException.
            Observable.error(
                WKFileTransferException(
                    2,
                    "device storage insufficient",
                ),
            )
        } else {
            // The install runs only once the size check has passed, and its progress items flow on
            // to the subscriber.
            DeviceManager.wearkit.dialStyleAbility.installCustom(output.dialFile)
        }
    }
}
