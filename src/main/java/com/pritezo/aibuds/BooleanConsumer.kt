/*
 * Forwards each Boolean from an RxJava stream to a Flutter event sink; with a null sink, values
 * are dropped.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

internal class BooleanConsumer(
    private val events: EventChannel.EventSink?,
) : Consumer<Boolean> {

    override fun accept(value: Boolean) {
        events?.success(value)
    }
}
