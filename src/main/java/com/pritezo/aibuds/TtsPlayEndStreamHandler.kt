/*
 * Stores the Flutter sink that AiChatResultConsumer signals on playback end; cancel leaves it
 * unchanged.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class TtsPlayEndStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.ttsPlayEnd = events
    }

    override fun onCancel(arguments: Any?) {
    }
}
