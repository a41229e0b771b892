package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

/**
 * Logs a failure to send AI chat text on the given channel.
 */
internal class AIChatTextFailure(private val channel: String) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Only logs, tagged with the channel name; nothing is sent back to Flutter.
        Timber.tag("DeviceManager").w(it, "send ai chat %s text failed", channel)
    }
}
