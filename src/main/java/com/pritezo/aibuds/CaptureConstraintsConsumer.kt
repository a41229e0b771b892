/*
 * Serializes each CaptureConstraints emission to a JSON string with the channel's Gson instance
 * and sends it to the Flutter sink, if there is one.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.earphone.CaptureConstraints
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

internal class CaptureConstraintsConsumer(
    private val events: EventChannel.EventSink?,
    private val channel: ABMateChannel,
) : Consumer<CaptureConstraints> {

    override fun accept(captureConstraints: CaptureConstraints) {
        events?.success(channel.gson.toJson(captureConstraints))
    }
}
