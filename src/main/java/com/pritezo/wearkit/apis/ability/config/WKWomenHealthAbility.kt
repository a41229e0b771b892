package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKWomenHealthAbility {

    val compat: Compat

    interface Compat

    val config: WKWomenHealthConfig
    fun observeConfig(replay: Boolean): Observable<WKWomenHealthConfig>
    fun setConfig(config: WKWomenHealthConfig): Completable
}
