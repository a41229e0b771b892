/*
 * Bases blood-oxygen support on a flag in the watch SDK's function support state, while every
 * operation is stubbed. Measuring and saving monitor config fail with WKUnsupportedException,
 * observing never emits, and reads return a default WKMonitorConfig.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class BloodOxygenAbility(
    private val rawSDK: SJUniWatch
) : WKBloodOxygenAbility {

    override fun measureRealtime(intelligent: Int): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * withCurrent has no effect: the stream never emits, so no current value is delivered either.
     */
    override fun observeMonitorConfig(withCurrent: Boolean): Observable<WKMonitorConfig> {
        return Observable.never()
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        return WKMonitorConfig()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override val compat = object : WKBloodOxygenAbility.Compat {
        // Only this check consults the SDK, and it reads the state on every call; a positive value
        // counts as supported, zero or below as not.
        override fun isSupport() = rawSDK.functionSupportState.supportBloodOxygenState > 0
        override fun isSupportMeasure() = false
        override fun isSupportMonitorConfig() = false
        override fun isSupportTimePeriod() = false
        override fun isSupportTimeInterval() = false
        override fun isSupportTimeAcrossDays() = false
    }
}
