/*
 * Logs a failed Bluetooth info lookup at debug level and answers the Flutter call with error -1
 * and the throwable's message.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal class EarphoneBluetoothInfoErrorConsumer(private val result: MethodChannel.Result) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        Timber.tag("DeviceManager").d("=== getEarphoneBluetoothInfo error info$it === ")
        result.error("-1", it.message, null)
    }
}
