/*
 * Reads and writes business card fields as a FixedHashMap of string keys and values by delegating
 * to the businessCardAbility of the kit held in proxySubject at call time; with no kit held, each
 * member throws NullPointerException.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class BusinessCardAbilityProxy(private val kitManager: ProxyWearKit) : WKBusinessCardAbility {

    override val compat: WKBusinessCardAbility.Compat
        get() = kitManager.proxySubject.value!!.businessCardAbility.compat

    override fun request(): Single<FixedHashMap<String, String>> {
        return kitManager.proxySubject.value!!.businessCardAbility.request()
    }

    override fun set(map: FixedHashMap<String, String>): Completable {
        return kitManager.proxySubject.value!!.businessCardAbility.set(map)
    }
}
