package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKBloodOxygenAbility {

    val compat: Compat

    /** What the device can do for this measure. */
    interface Compat {
        fun isSupport(): Boolean
        fun isSupportMeasure(): Boolean
        fun isSupportMonitorConfig(): Boolean
        fun isSupportTimePeriod(): Boolean
        fun isSupportTimeInterval(): Boolean
        fun isSupportTimeAcrossDays(): Boolean
    }

    /** The all-day monitoring settings as last read from the device. */
    fun getMonitorConfig(): WKMonitorConfig
    fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig>
    fun setMonitorConfig(config: WKMonitorConfig): Completable

    /** Measures now for [durationSeconds], emitting each value the device reports. */
    fun measureRealtime(durationSeconds: Int): Observable<Int>
}
