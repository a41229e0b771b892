/*
 * Returns the string result unchanged to the Flutter caller as a success value.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DeviceManagerResourcesSuccess(private val result: MethodChannel.Result) :
    Consumer<String> {
    override fun accept(it: String) {
        result.success(it)
    }

}
