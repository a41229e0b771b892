/*
 * Drops every connector stream error, so nothing is logged or forwarded.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

object ConnectorErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored
    }
}
