/*
 * Forwards each battery reading from an RxJava stream to a Flutter event sink as a JSON string.
 */
package com.pritezo.aibuds

import android.util.Log
import com.pritezo.wearkit.apis.model.WKBattery
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class BatteryConsumer(private val sink: EventChannel.EventSink?, private val channel: WareHouseChannel) : Consumer<WKBattery> {
    override fun accept(it: WKBattery) {
        Log.d("battery-----", "battery: $it" + "---" + (sink == null))
        // A null sink drops the reading after logging it.
        sink?.success(channel.gson.toJson(it))
    }
}
