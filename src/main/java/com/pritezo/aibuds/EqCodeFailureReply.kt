/*
 * On any Rx error, replies false to the Flutter call instead of an error, so Dart receives a plain
 * failure flag.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class EqCodeFailureReply(private val result: MethodChannel.Result) :
    Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.success(false)
    }
}
