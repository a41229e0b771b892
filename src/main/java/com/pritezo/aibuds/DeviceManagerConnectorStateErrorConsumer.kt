/*
 * Logs connector-state stream errors as a warning. Under the RxJava contract the stream has ended
 * by then, so no further state changes arrive.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal object DeviceManagerConnectorStateErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        Timber.w(it, "observerConnectorState error")
    }
}
