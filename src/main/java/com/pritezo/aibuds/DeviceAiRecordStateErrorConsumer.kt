/*
 * Singleton error handler for the device record state stream that only logs a warning under the
 * StarBurstChannel tag.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal object DeviceAiRecordStateErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        Timber.tag("StarBurstChannel").w(it, "device ai record state stream error")
    }
}
