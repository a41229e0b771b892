/*
 * Implements WKBloodPressureAbility as fully unsupported. Realtime measurement and config saves
 * fail with WKUnsupportedException, config observation never emits, and getMonitorConfig returns a
 * default. Its Compat reports false for every capability, so callers that check Compat first never
 * reach the failing calls.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class BloodPressureAbility(
    private val rawSDK: SJUniWatch
) : WKBloodPressureAbility {

    /**
     * Fails as soon as it is subscribed; the intelligent argument is not read.
     */
    override fun measureRealtime(intelligent: Int): Observable<BloodPressureItem> {
        return Observable.error(WKUnsupportedException())
    }

    override fun observeMonitorConfig(withCurrent: Boolean): Observable<WKMonitorConfig> {
        return Observable.never()
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        // A new default instance is returned on each call rather than a stored value, so changes
        // made to it are not kept.
        return WKMonitorConfig()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override val compat = Compat()

    class Compat : WKBloodPressureAbility.Compat {
        override fun isSupport() = false
        override fun isSupportMeasure() = false
        override fun isSupportMonitorConfig() = false
        override fun isSupportTimePeriod() = false
        override fun isSupportTimeInterval() = false
        override fun isSupportTimeAcrossDays() = false
    }
}
