/*
 * Temperature ability that supports nothing on this protocol. Every compat flag is false, and
 * measuring and writing config fail with WKUnsupportedException. Observing config completes
 * without items, and reading config returns a default WKMonitorConfig.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class TemperatureAbilityImpl : WKTemperatureAbility {

    override val compat: WKTemperatureAbility.Compat = UnsupportedTemperatureCompat()


    override fun measureRealtime(duration: Int): Observable<TemperatureItem> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * Returns a new default instance instead of throwing, so synchronous readers always get a
     * value.
     */
    override fun getMonitorConfig(): WKMonitorConfig {
        return WKMonitorConfig()
    }

    /**
     * Completes at once whatever replay is, so no initial value is ever delivered.
     */
    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return Observable.empty()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    private class UnsupportedTemperatureCompat : WKTemperatureAbility.Compat {
        override fun isSupport(): Boolean {
            return false
        }

        override fun isSupportMeasure(): Boolean {
            return false
        }

        override fun isSupportMonitorConfig(): Boolean {
            return false
        }

        override fun isSupportTimePeriod(): Boolean {
            return false
        }

        override fun isSupportTimeInterval(): Boolean {
            return false
        }

        override fun isSupportTimeAcrossDays(): Boolean {
            return false
        }
    }
}
