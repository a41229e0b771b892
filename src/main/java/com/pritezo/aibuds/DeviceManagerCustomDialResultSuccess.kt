/*
 * Completes the Flutter call with the packaged dial map as its success value.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DeviceManagerCustomDialResultSuccess(
    private val result: MethodChannel.Result
) : Consumer<Map<String, Any>> {
    override fun accept(it: Map<String, Any>) {
        result.success(it)
    }
}
