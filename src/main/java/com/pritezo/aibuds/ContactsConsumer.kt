/*
 * Logs each full contacts snapshot as JSON and forwards the same JSON string to a Flutter event
 * sink.
 */
package com.pritezo.aibuds

import android.util.Log
import com.pritezo.wearkit.apis.model.WKContactsAll
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class ContactsConsumer(private val channel: WareHouseChannel, private val sink: EventChannel.EventSink?) : Consumer<WKContactsAll> {
    override fun accept(contacts: WKContactsAll) {
        Log.d("contact===", channel.gson.toJson(contacts))
        // When the sink is null, the snapshot is only logged.
        sink?.success(channel.gson.toJson(contacts))
    }
}
