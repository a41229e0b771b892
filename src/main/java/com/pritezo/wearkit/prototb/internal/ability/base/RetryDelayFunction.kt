/*
 * Maps each error given to retryWhen to an Observable, and each item it emits causes one
 * resubscription.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

/**
 * Never retries after a disconnection, otherwise retries after 7.5 seconds
 */
object RetryDelayFunction : Function<Throwable, ObservableSource<out Long>> {
    /**
     * Observable.never() neither emits nor completes, so the retry stays pending and does not end.
     * The timer emits once after 7500 ms, so each non-disconnect error causes one retry.
     */
    override fun apply(throwable: Throwable): ObservableSource<out Long> {
        return when (throwable) {
            is BleDisconnectedException -> Observable.never()
            else -> Observable.timer(7500, TimeUnit.MILLISECONDS)
        }
    }
}
