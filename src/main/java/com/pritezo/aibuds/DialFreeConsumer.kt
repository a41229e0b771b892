package com.pritezo.aibuds

import com.pritezo.wearkit.apis.model.dial.WKDialSpace

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class DialFreeConsumer(private val result: MethodChannel.Result) : Consumer<List<WKDialSpace>> {
    override fun accept(it: List<WKDialSpace>) {
        // Reports only the first space's free value. An empty list reports 0.
        result.success(it.firstOrNull()?.free ?: 0L)
    }
}
