/*
 * Shared error handler that discards every throwable it receives.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored
    }
}
