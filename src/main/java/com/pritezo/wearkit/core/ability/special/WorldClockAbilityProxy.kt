/*
 * Reads and writes world clocks through the worldClockAbility of the kit proxySubject holds when a
 * method is called. The returned Single or Completable stays tied to that kit even if proxySubject
 * later changes.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.model.special.WKWorldClock
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class WorldClockAbilityProxy(private val kitManager: ProxyWearKit) : WKWorldClockAbility {

    override val compat: WKWorldClockAbility.Compat
        get() = kitManager.proxySubject.value!!.worldClockAbility.compat

    override fun requestClocks(): Single<List<WKWorldClock>> {
        return kitManager.proxySubject.value!!.worldClockAbility.requestClocks()
    }

    /**
     * clocks may be null and is passed on without a check.
     */
    override fun setClocks(clocks: List<WKWorldClock>?): Completable {
        return kitManager.proxySubject.value!!.worldClockAbility.setClocks(clocks)
    }
}
