/*
 * Error handler for battery streams that drops every error without logging or forwarding it.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

object BatteryErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored
    }
}
