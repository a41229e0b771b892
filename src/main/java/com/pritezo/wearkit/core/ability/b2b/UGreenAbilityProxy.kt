/*
 * Delegates UGreenAbility's config calls and its addDanMu and clearDanMu calls to the
 * ugreenAbility of the kit proxySubject holds at call time. Nothing is cached, so each member
 * re-reads the subject and fails with NullPointerException when no kit is set.
 */
package com.pritezo.wearkit.core.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility
import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class UGreenAbilityProxy(private val kitManager: ProxyWearKit) : UGreenAbility {

    override val compat: UGreenAbility.Compat
        get() = kitManager.proxySubject.value!!.b2b.ugreenAbility.compat

    override fun requestConfig(): Single<UGreenConfig> {
        return kitManager.proxySubject.value!!.b2b.ugreenAbility.requestConfig()
    }

    override fun setConfig(config: UGreenConfig): Completable {
        return kitManager.proxySubject.value!!.b2b.ugreenAbility.setConfig(config)
    }

    override fun addDanMu(message: List<UGreenDanMu>): Completable {
        return kitManager.proxySubject.value!!.b2b.ugreenAbility.addDanMu(message)
    }

    /**
     * index is forwarded as given; its meaning and valid range are decided by the kit, not here.
     */
    override fun clearDanMu(index: Int): Completable {
        return kitManager.proxySubject.value!!.b2b.ugreenAbility.clearDanMu(index)
    }
}
