/*
 * Bridges a LiveData of version strings to a Flutter EventChannel. onListen attaches a forever
 * observer that forwards only non-blank values, and onCancel or dispose detaches it again. The
 * source and observer are kept as a pair so that dispose removes exactly the observer that was
 * added.
 */
package com.pritezo.aibuds

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import io.flutter.plugin.common.EventChannel

/**
 * Streams non-blank values of the provided [LiveData] to the Flutter event sink while
 * a listener is attached.
 */
class GlassVersionStreamHandler(private val sourceProvider: () -> LiveData<String>?) :
    EventChannel.StreamHandler {
    private var source: LiveData<String>? = null
    private var observer: Observer<String>? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Clears any earlier observer first, so a repeated listen never leaves two observers
        // pushing values.
        dispose()

        val liveData = sourceProvider() ?: return
        val nextObserver = Observer<String> { value ->
            if (value != null && value.isNotBlank()) {
                events?.success(value)
            }
        }

        source = liveData
        observer = nextObserver
        // observeForever ignores lifecycles, so the observer stays attached until dispose removes
        // it.
        liveData.observeForever(nextObserver)
    }

    override fun onCancel(arguments: Any?) {
        dispose()
    }

    fun dispose() {
        observer?.let { o -> source?.removeObserver(o) }
        source = null
        observer = null
    }
}
