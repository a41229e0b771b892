/*
 * Holds the Flutter sink for translation file info in MyApplication while listening and clears it
 * to null on cancel.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class TranslateFileInfoStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.translateFileInfoEvent = events
    }

    override fun onCancel(arguments: Any?) {
        MyApplication.translateFileInfoEvent = null
    }
}
