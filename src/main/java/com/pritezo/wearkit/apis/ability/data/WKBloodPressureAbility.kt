package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKBloodPressureAbility {

    val compat: Compat

    interface Compat

    val monitorConfig: WKMonitorConfig
    fun measureRealtime(type: Int): Observable<BloodPressureItem>
    fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig>
    fun setMonitorConfig(config: WKMonitorConfig): Completable
}
