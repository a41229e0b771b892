package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKRaiseWakeupAbility {

    val compat: Compat

    interface Compat {
        fun isSupport(): Boolean = true

        /** Whether raise-to-wake may be limited to a period of the day. */
        val isSupportPeriod: Boolean
    }

    val config: WKTimeRangeConfig
    fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig>
    fun setConfig(config: WKTimeRangeConfig): Completable
}
