/*
 * Only logs Bluetooth info that was received; it sends no reply to Flutter, unlike the
 * result-bound consumer.
 */
package com.pritezo.aibuds

import com.pritezo.fitcloud.sdk.v2.model.special.FcBluetoothInfo

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object EarphoneBluetoothInfoLogConsumer : Consumer<FcBluetoothInfo> {
    override fun accept(it: FcBluetoothInfo) {
        Timber.tag("DeviceManager").d("=== getEarphoneBluetoothInfo success $it === ")
    }
}
