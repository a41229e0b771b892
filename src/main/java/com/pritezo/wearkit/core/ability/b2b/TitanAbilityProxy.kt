/*
 * Forwards the QR code read and write to the titanAbility of the kit proxySubject holds when each
 * member is called, passing the FixedHashMap through unchanged in both directions; with no kit
 * present, the !! throws NullPointerException.
 */
package com.pritezo.wearkit.core.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class TitanAbilityProxy(private val kitManager: ProxyWearKit) : TitanAbility {

    override val compat: TitanAbility.Compat
        get() = kitManager.proxySubject.value!!.b2b.titanAbility.compat

    override fun requestQrCode(): Single<FixedHashMap<String, String>> {
        return kitManager.proxySubject.value!!.b2b.titanAbility.requestQrCode()
    }

    override fun setQrCode(qrCodeMap: FixedHashMap<String, String>): Completable {
        return kitManager.proxySubject.value!!.b2b.titanAbility.setQrCode(qrCodeMap)
    }
}
