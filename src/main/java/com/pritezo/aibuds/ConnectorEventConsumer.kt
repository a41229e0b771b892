/*
 * Passes each ConnectorError object straight to a Flutter event sink without JSON conversion; a
 * null sink drops it.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.base.connector.ConnectorError
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class ConnectorEventConsumer(private val sink: EventChannel.EventSink?) : Consumer<ConnectorError> {
    override fun accept(it: ConnectorError) {
        sink?.success(it)
    }
}
