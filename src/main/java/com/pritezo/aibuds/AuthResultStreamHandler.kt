/*
 * Keeps the Flutter auth-result sink in MyApplication while listening and clears it on cancel.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel

class AuthResultStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MyApplication.authResult = events
        // A stored status other than -1 is replayed at once, so a late listener still receives the
        // last known status.
        if (MyApplication.authStatus != -1) {
            events?.success(MyApplication.authStatus)
        }
    }

    override fun onCancel(arguments: Any?) {
        MyApplication.authResult = null
    }
}
