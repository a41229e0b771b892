/*
 * While Dart listens, OTA error callbacks from the shared OTA manager go to the event sink; cancel
 * clears the callback.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class OtaErrorStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.abMateOTAManager?.setOtaErrorEvent {
            events?.success(it)
        }
    }

    override fun onCancel(arguments: Any?) {
        MyApplication.abMateOTAManager?.setOtaErrorEvent(null)
    }
}
