/*
 * Delegates the function config to the kit held by proxySubject, which must have a value when
 * getConfig or setConfig is called.
 */
package com.pritezo.wearkit.core.ability.config

import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKFunctionAbility of the kit current at each call; the config stream follows kit switches.
 */
internal class FunctionAbilityImpl(private val kitManager: ProxyWearKit) : WKFunctionAbility {

    /**
     * Returns the current kit's config property at the moment of the call.
     */
    override fun getConfig(): WKFunctionConfig = kitManager.proxySubject.value!!.functionAbility.config

    override fun observeConfig(replay: Boolean): Observable<WKFunctionConfig> =
        kitManager.proxySubject.switchMap { it.functionAbility.observeConfig(replay) }

    /**
     * The Completable targets the kit current at call time, not at subscription.
     */
    override fun setConfig(config: WKFunctionConfig): Completable =
        kitManager.proxySubject.value!!.functionAbility.setConfig(config)
}
