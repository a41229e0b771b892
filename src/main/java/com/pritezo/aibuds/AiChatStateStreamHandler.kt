/*
 * Sends each value of the earphone repository's AI chat state LiveData to a Flutter event stream
 * while a listener is attached, keeping at most one forever-observer. onListen first removes any
 * earlier observer, then registers a new one and keeps a closure that removes it; onCancel runs
 * and drops that closure.
 */
package com.pritezo.aibuds

import androidx.lifecycle.Observer
import io.flutter.plugin.common.EventChannel
import timber.log.Timber

class AiChatStateStreamHandler : EventChannel.StreamHandler {
    private var removeStateObserver: (() -> Unit)? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Without this, a repeated onListen would leave the old observer registered, still sending
        // to the old sink.
        removeStateObserver?.invoke()
        removeStateObserver = null
        // With no manager or repository, nothing is observed.
        val liveData = MyApplication.abMateManager?.repository?.stateAIChat
        val observer = Observer<Any?> { integer ->
            Timber.tag("stateAIChat-----").d("$integer")
            // Only state 1 gets a startup log, but every value, 1 or not, reaches events.
            if (integer == 1) {
                Timber.tag("AIChatStartup")
                    .i("startupId=untracked stage=device_trigger_native result=received state=1 source=abmate")
            }
            events?.success(integer)
        }
        liveData?.observeForever(observer)
        // The closure captures this liveData and observer, so it removes exactly the pair
        // registered here.
        removeStateObserver = { liveData?.removeObserver(observer) }
    }

    override fun onCancel(arguments: Any?) {
        removeStateObserver?.invoke()
        removeStateObserver = null
    }
}
