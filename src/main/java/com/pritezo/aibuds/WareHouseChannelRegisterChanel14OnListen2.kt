/*
 * Forwards each string it receives, unchanged, to the Flutter event sink, and skips it when the
 * sink is null.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class WareHouseChannelRegisterChanel14OnListen2 (private val events: EventChannel.EventSink?) :
    Consumer<String> {
    override fun accept(it: String) {
        events?.success(it)
    }

}
