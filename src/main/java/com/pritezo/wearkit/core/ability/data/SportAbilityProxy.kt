/*
 * Forwards sport calls to the delegate kit held by the proxy subject; observeSportState follows
 * each newly emitted delegate.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.model.data.WKSportState
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * WKSportAbility implemented by proxy
 */
internal class SportAbilityProxy(val kitManager: ProxyWearKit) : WKSportAbility {

    override val compat: WKSportAbility.Compat get() = kitManager.proxySubject.value!!.sportAbility.compat

    override fun observeSportState(): Observable<WKSportState> {
        return kitManager.proxySubject.switchMap {
            it.sportAbility.observeSportState()
        }
    }

    /**
     * Reads the subject's current value once, so the Single targets the delegate present now, and
     * !! throws if none is set.
     */
    override fun requestSportState(): Single<WKSportState> {
        return kitManager.proxySubject.value!!.sportAbility.requestSportState()
    }
}
