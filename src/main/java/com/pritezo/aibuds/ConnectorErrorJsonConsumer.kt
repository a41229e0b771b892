/*
 * Sends each ConnectorError to a Flutter event sink as a JSON string built with the channel's
 * gson; a null sink drops it.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.base.connector.ConnectorError
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class ConnectorErrorJsonConsumer(private val sink: EventChannel.EventSink?, private val channel: WareHouseChannel) : Consumer<ConnectorError> {
    override fun accept(it: ConnectorError) {
        sink?.success(channel.gson.toJson(it))
    }
}
