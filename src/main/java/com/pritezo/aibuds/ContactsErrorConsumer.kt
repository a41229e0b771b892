/*
 * Reports contact stream errors to a Flutter event sink as an error event with code ERROR and the
 * throwable's message as details.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class ContactsErrorConsumer(private val sink: EventChannel.EventSink?) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        sink?.error("ERROR", "Error observing contact state", error.message)
    }
}
