package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

interface WKUnitAbility {

    val compat: Compat

    interface Compat {
        /** Whether each measure (distance, weight, ...) may have its own metric flag. */
        fun isSupportSplitMetric(): Boolean
    }

    val config: WKUnitConfig
    fun observeConfig(replay: Boolean): Observable<WKUnitConfig>
    fun setConfig(config: WKUnitConfig): Completable

    /** Reconciles [config] with the device's: emits the device's when it is newer. */
    fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig>
}
