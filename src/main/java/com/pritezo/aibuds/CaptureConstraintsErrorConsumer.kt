/*
 * Logs each error from the capture-constraints stream as a warning and reports it to Flutter as
 * CAPTURE_CONSTRAINTS_ERROR with the throwable's message.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal class CaptureConstraintsErrorConsumer(
    private val events: EventChannel.EventSink?,
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        Timber.w(throwable, "captureConstraints stream error")
        events?.error("CAPTURE_CONSTRAINTS_ERROR", throwable.message, null)
    }
}
