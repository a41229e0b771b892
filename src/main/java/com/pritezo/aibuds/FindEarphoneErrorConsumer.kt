/*
 * Turns a failed find-earphone request into a successful Flutter reply of false, not an error.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class FindEarphoneErrorConsumer(private val result: MethodChannel.Result) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.success(false)
    }

}
