/*
 * Forwards unit-config calls to the delegate kit held by the proxy subject. One-shot calls bind to
 * the delegate present when invoked, while observeConfig follows later delegates.
 */
package com.pritezo.wearkit.core.ability.config

import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

/**
 * WKUnitAbility implemented by proxy
 */
internal class UnitAbilityProxy(val kitManager: ProxyWearKit) : WKUnitAbility {

    /**
     * Throws NullPointerException through !! when no delegate has been set yet.
     */
    override val compat: WKUnitAbility.Compat get() = kitManager.proxySubject.value!!.unitAbility.compat

    override val config: WKUnitConfig get() = kitManager.proxySubject.value!!.unitAbility.config

    override fun observeConfig(replay: Boolean): Observable<WKUnitConfig> {
        return kitManager.proxySubject.switchMap {
            it.unitAbility.observeConfig(replay)
        }
    }

    override fun setConfig(config: WKUnitConfig): Completable {
        return kitManager.proxySubject.value!!.unitAbility.setConfig(config)
    }

    /**
     * Resolved at call time, so the Maybe stays tied to that delegate even if the subject emits
     * another.
     */
    override fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig> {
        return kitManager.proxySubject.value!!.unitAbility.syncConfig(config)
    }
}
