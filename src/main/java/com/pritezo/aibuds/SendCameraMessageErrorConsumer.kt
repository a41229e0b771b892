/*
 * Turns any throwable into a sendCameraMessage-error reply on a pending Flutter method call,
 * carrying the throwable's message.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

class SendCameraMessageErrorConsumer(private val result: MethodChannel.Result) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.error("sendCameraMessage-error", it.message, null)
    }
}
