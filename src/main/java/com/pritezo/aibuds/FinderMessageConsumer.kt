package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

/** Hands each finder message of the device (1 find the phone, 2 stop) to Flutter. */
internal class FinderMessageConsumer(private val events: EventChannel.EventSink?) : Consumer<Int> {
    override fun accept(message: Int) {
        events?.success(message)
    }
}
