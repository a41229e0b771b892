/*
 * Reports a failed earphone state read to Flutter as error -1 with the throwable's message.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class EarphoneStateInfoErrorConsumer(private val result: MethodChannel.Result) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.error("-1", it.message, null)
    }
}
