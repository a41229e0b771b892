package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

/**
 * While Dart listens, OTA progress callbacks from the shared OTA manager go to the event sink;
 * cancel clears the callback.
 */
class OtaProgressStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.abMateOTAManager?.setProgressEvent {
            events?.success(it)
        }
    }

    override fun onCancel(arguments: Any?) {
        MyApplication.abMateOTAManager?.setProgressEvent(null)
    }
}
