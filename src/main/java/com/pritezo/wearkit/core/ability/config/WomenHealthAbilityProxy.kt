/*
 * Forwards women-health config calls to the delegate kit held by the proxy subject.
 */
package com.pritezo.wearkit.core.ability.config

import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKWomenHealthAbility implemented by proxy
 */
internal class WomenHealthAbilityProxy(val kitManager: ProxyWearKit) : WKWomenHealthAbility {

    /**
     * Read on each access, so the value reflects whichever delegate is current; a null subject
     * value makes !! throw.
     */
    override val compat: WKWomenHealthAbility.Compat
        get() = kitManager.proxySubject.value!!.womenHealthAbility.compat

    override val config: WKWomenHealthConfig
        get() = kitManager.proxySubject.value!!.womenHealthAbility.config

    override fun observeConfig(replay: Boolean): Observable<WKWomenHealthConfig> {
        // switchMap moves to the new delegate's stream whenever the subject emits, disposing the
        // old one.
        return kitManager.proxySubject.switchMap { it.womenHealthAbility.observeConfig(replay) }
    }

    override fun setConfig(config: WKWomenHealthConfig): Completable {
        return kitManager.proxySubject.value!!.womenHealthAbility.setConfig(config)
    }
}
