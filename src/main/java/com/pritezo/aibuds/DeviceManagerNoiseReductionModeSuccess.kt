/*
 * Returns the noise reduction mode value unchanged to Flutter. Errors become -1 in the matching
 * consumer.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DeviceManagerNoiseReductionModeSuccess(private val result: MethodChannel.Result) :
    Consumer<Int> {
    override fun accept(it: Int) {
        result.success(it)
    }

}
