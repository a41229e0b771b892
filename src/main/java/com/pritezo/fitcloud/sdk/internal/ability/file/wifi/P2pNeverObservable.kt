/*
 * Per-item timeout indicator for combined P2P Connections. never() removes the limit after the
 * first one arrives.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object P2pNeverObservable : Function<FcWifiConnector.Connection, ObservableSource<Any>> {
    override fun apply(it: FcWifiConnector.Connection): ObservableSource<Any> = Observable.never()
}
