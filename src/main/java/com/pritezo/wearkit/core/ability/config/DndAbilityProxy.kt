/*
 * Forwards do-not-disturb calls to the delegate kit held by the proxy subject. compat, config and
 * setConfig need that value to be non-null, or !! throws.
 */
package com.pritezo.wearkit.core.ability.config

import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKDndAbility implemented by proxy
 */
internal class DndAbilityProxy(val kitManager: ProxyWearKit) : WKDndAbility {

    override val compat: WKDndAbility.Compat get() = kitManager.proxySubject.value!!.dndAbility.compat

    override val config: WKTimeRangeConfig get() = kitManager.proxySubject.value!!.dndAbility.config

    override fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig> {
        // switchMap drops the previous delegate's stream on each new delegate, so subscribers keep
        // one stream that follows the swaps.
        return kitManager.proxySubject.switchMap {
            it.dndAbility.observeConfig(replay)
        }
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        return kitManager.proxySubject.value!!.dndAbility.setConfig(config)
    }
}
