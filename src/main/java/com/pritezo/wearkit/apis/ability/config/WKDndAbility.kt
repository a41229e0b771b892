package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKDndAbility {

    val compat: Compat

    interface Compat {
        fun isSupport(): Boolean = true

        /** Whether the period may end on the next day (end before start). */
        fun isSupportTimeAcrossDays(): Boolean = true
    }

    val config: WKTimeRangeConfig
    fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig>
    fun setConfig(config: WKTimeRangeConfig): Completable
}
