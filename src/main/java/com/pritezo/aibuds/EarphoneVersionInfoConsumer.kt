/*
 * Sends the version string to Flutter JSON-encoded, so it arrives wrapped in quotes with special
 * characters escaped.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class EarphoneVersionInfoConsumer(private val result: MethodChannel.Result) : Consumer<String> {
    override fun accept(it: String) {
        result.success(DeviceManager.gson.toJson(it))
    }
}
