package com.pritezo.wearkit.shenju.ability.data

import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class StubTemperatureAbility(rawSDK: SJUniWatch) : WKTemperatureAbility {

    val sdk: SJUniWatch = rawSDK

    override fun measureRealtime(measureTimeSecond: Int): Observable<TemperatureItem> {
        return Observable.empty()
    }

    override val compat: WKTemperatureAbility.Compat = StubCompat()

    private class StubCompat : WKTemperatureAbility.Compat {
        override fun isSupport(): Boolean = false
        override fun isSupportMeasure(): Boolean = false
        override fun isSupportTimePeriod(): Boolean = false
        override fun isSupportTimeInterval(): Boolean = false
        override fun isSupportTimeAcrossDays(): Boolean = false
        override fun isSupportMonitorConfig(): Boolean = false
    }

    override fun getMonitorConfig(): WKMonitorConfig = WKMonitorConfig()

    override fun observeMonitorConfig(notify: Boolean): Observable<WKMonitorConfig> {
        return Observable.empty()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Completable.never() emits nothing, so a subscriber waiting on this stays pending until
        // it disposes.
        return Completable.never()
    }
}
