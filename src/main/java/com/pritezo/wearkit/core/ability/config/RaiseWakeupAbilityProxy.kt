/*
 * Forwards raise-to-wake calls to the delegate kit currently held by the proxy subject. compat,
 * config and setConfig read that value at the moment they are called.
 */
package com.pritezo.wearkit.core.ability.config

import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKRaiseWakeupAbility implemented by proxy
 */
internal class RaiseWakeupAbilityProxy(val kitManager: ProxyWearKit) : WKRaiseWakeupAbility {

    override val compat: WKRaiseWakeupAbility.Compat get() = kitManager.proxySubject.value!!.raiseWakeupAbility.compat

    override val config: WKTimeRangeConfig get() = kitManager.proxySubject.value!!.raiseWakeupAbility.config

    override fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig> {
        // Subscribes to each delegate the subject emits and disposes the prior one's stream,
        // passing the same replay flag to every new delegate.
        return kitManager.proxySubject.switchMap {
            it.raiseWakeupAbility.observeConfig(replay)
        }
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        return kitManager.proxySubject.value!!.raiseWakeupAbility.setConfig(config)
    }
}
