/*
 * Reports any failure to the Flutter caller as error "-1" with an empty message, and discards the
 * throwable itself.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DeviceManagerResourcesError(private val result: MethodChannel.Result) :
    Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.error("-1", "", null)
    }
}
