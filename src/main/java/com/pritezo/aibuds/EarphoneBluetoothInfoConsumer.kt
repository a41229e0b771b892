/*
 * Answers a Flutter call with the earphone's Bluetooth name and address as a map keyed name and
 * address, logging the map first; either value may be null.
 */
package com.pritezo.aibuds

import com.pritezo.fitcloud.sdk.v2.model.special.FcBluetoothInfo

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal class EarphoneBluetoothInfoConsumer(private val result: MethodChannel.Result) : Consumer<FcBluetoothInfo> {
    override fun accept(it: FcBluetoothInfo) {
        val map = HashMap<String, String?>()
        map["name"] = it.name
        map["address"] = it.address
        Timber.tag("DeviceManager").d("=== getEarphoneBluetoothInfo subscribe result info$map === ")
        result.success(map)
    }
}
