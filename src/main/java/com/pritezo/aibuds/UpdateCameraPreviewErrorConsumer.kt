/*
 * Turns any throwable into an updateCameraPreview-error reply on a pending Flutter method call,
 * with the throwable's message and no details.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

class UpdateCameraPreviewErrorConsumer(private val result: MethodChannel.Result) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        result.error("updateCameraPreview-error", it.message, null)
    }
}
