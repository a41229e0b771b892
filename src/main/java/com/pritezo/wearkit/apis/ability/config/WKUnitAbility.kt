package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

interface WKUnitAbility {

    val compat: Compat

    interface Compat

    val config: WKUnitConfig
    fun observeConfig(replay: Boolean): Observable<WKUnitConfig>
    fun setConfig(config: WKUnitConfig): Completable
    fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig>
}
