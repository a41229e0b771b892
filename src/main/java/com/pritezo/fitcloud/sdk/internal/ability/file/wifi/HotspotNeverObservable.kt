/*
 * Per-item timeout indicator for the hotspot stream. Because it returns Observable.never(), once
 * the first hotspot arrives no later emission can time out.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object HotspotNeverObservable : Function<LocalHotspotConnector.Connection, ObservableSource<Any>> {
    override fun apply(it: LocalHotspotConnector.Connection): ObservableSource<Any> = Observable.never()
}
