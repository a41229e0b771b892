/*
 * Stream handler that ignores listen and cancel, so its channel never sends any events.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class NoOpStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) = Unit

    override fun onCancel(arguments: Any?) = Unit
}
