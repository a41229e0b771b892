/*
 * Keeps the Flutter event sink in the shared MyApplication.callStateEvent while Dart listens, and
 * resets it to null on cancel.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class CallStateStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.callStateEvent = events
    }

    override fun onCancel(arguments: Any?) {
        MyApplication.callStateEvent = null
    }
}
