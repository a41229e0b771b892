/*
 * Passes each Int from the Rx stream to the Flutter call as its success reply, unless the result
 * is null.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class AIChatStateSuccess(private val result: MethodChannel.Result?) :
    Consumer<Int> {
    override fun accept(it: Int) {
        result?.success(it)
    }
}
