/*
 * Requests and sets payment code data, held as a FixedHashMap of strings, by handing each call to
 * the paymentCodeAbility of the kit proxySubject holds at call time; the map passed to set goes to
 * that kit as given.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class PaymentCodeAbilityProxy(private val kitManager: ProxyWearKit) : WKPaymentCodeAbility {

    override val compat: WKPaymentCodeAbility.Compat
        get() = kitManager.proxySubject.value!!.paymentCodeAbility.compat

    override fun request(): Single<FixedHashMap<String, String>> {
        return kitManager.proxySubject.value!!.paymentCodeAbility.request()
    }

    override fun set(map: FixedHashMap<String, String>): Completable {
        return kitManager.proxySubject.value!!.paymentCodeAbility.set(map)
    }
}
