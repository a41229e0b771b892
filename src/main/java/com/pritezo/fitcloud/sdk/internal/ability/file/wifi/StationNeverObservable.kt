/*
 * Per-item timeout indicator for station owner IPs. never() means only the first IP is timed.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object StationNeverObservable : Function<String, ObservableSource<Any>> {
    override fun apply(it: String): ObservableSource<Any> = Observable.never()
}
