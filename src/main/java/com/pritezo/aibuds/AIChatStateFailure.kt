/*
 * On an Rx error, answers the Flutter call with -1 and drops the error; a null result sends
 * nothing.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class AIChatStateFailure(private val result: MethodChannel.Result?) :
    Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result?.success(-1)
    }
}
