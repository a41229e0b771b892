package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

interface WKTemperatureAbility {

    val compat: Compat

    interface Compat

    fun setMonitorConfig(config: WKMonitorConfig): Completable
    val monitorConfig: WKMonitorConfig?
    fun measureRealtime(action: Int): Observable<TemperatureItem>
    fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig?>
    fun apply(kit: WKWearKit): ObservableSource<out WKMonitorConfig>
}
