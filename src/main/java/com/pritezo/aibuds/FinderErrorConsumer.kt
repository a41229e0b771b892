/*
 * Reports finder stream errors to a Flutter event sink as an ERROR event, with the throwable's
 * message as details.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class FinderErrorConsumer(private val sink: EventChannel.EventSink?) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        sink?.error("ERROR", "Error observing find state", error.message)
    }
}
