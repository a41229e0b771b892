/*
 * Fails a pending Flutter method call with an error code that separates cancellation from other
 * failures.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.CancellationException

class StartCameraPreviewErrorConsumer(private val result: MethodChannel.Result) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Only java.util.concurrent.CancellationException gives startCameraPreview-cancelled; any
        // other throwable gives startCameraPreview-error.
        val errorCode = if (it is CancellationException) "startCameraPreview-cancelled" else "startCameraPreview-error"
        result.error(errorCode, it.message, null)
    }
}
