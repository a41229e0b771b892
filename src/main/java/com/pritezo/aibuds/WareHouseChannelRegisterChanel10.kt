/*
 * Stores the Flutter event sink from each listen in MyApplication.customDialProgress. Cancelling
 * does not clear it.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class WareHouseChannelRegisterChanel10:EventChannel.StreamHandler{
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.customDialProgress = events
    }

    override fun onCancel(arguments: Any?) {

    }
}
