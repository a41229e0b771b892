/*
 * Holds the Flutter sink for speaker results in MyApplication while listening and sets it back to
 * null on cancel.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class SpeakerResultStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.speakerResultEvent = events
    }

    override fun onCancel(arguments: Any?) {
        MyApplication.speakerResultEvent = null
    }
}
