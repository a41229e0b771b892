/*
 * Implements WKPressureAbility entirely as unsupported, with no device dependency. Measuring and
 * saving monitor config fail with WKUnsupportedException, observation never emits, and
 * getMonitorConfig returns a new default.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class PressureAbility : WKPressureAbility {

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun measureRealtime(intelligent: Int): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * A new default instance is returned each time, so nothing set on it is kept.
     */
    override fun getMonitorConfig(): WKMonitorConfig {
        return WKMonitorConfig()
    }

    override fun observeMonitorConfig(withCurrent: Boolean): Observable<WKMonitorConfig> {
        // The stream never emits, completes or errors, whatever withCurrent is.
        return Observable.never()
    }

    override val compat = Compat()

    /**
     * Every capability reports false, so callers that check Compat first skip the failing
     * operations above.
     */
    class Compat : WKPressureAbility.Compat {
        override fun isSupport() = false
        override fun isSupportMeasure() = false
        override fun isSupportMonitorConfig() = false
        override fun isSupportTimePeriod() = false
        override fun isSupportTimeInterval() = false
        override fun isSupportTimeAcrossDays() = false
    }

}
