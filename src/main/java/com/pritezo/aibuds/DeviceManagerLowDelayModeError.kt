/*
 * Turns any error while fetching the low delay mode into a successful result of -1 for Flutter.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DeviceManagerLowDelayModeError(private val result: MethodChannel.Result) :
    Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.success(-1)
    }
}
