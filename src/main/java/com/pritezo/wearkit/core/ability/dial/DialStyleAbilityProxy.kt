/*
 * Passes dial-style calls on to the kit that proxySubject holds at the moment of each call and
 * keeps no state of its own. All five members use !! on that value, so each throws
 * NullPointerException before a kit is set. A returned Single or Observable stays tied to the kit
 * that was current when it was obtained, even if the kit is later replaced.
 */
package com.pritezo.wearkit.core.ability.dial

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class DialStyleAbilityProxy(private val kitManager: ProxyWearKit) : WKDialStyleAbility {

    override fun getCompat(): WKDialStyleAbility.Compat =
        kitManager.proxySubject.value!!.dialStyleAbility.getCompat()

    override fun installCustom(file: File, index: Int?): Observable<ProgressResult<WKDialStyleAbility.InstallOutput>> {
        return kitManager.proxySubject.value!!.dialStyleAbility.installCustom(file, index)
    }

    override fun requestCloudDialStyleResources(): Single<WKDialStyleResources> {
        return kitManager.proxySubject.value!!.dialStyleAbility.requestCloudDialStyleResources()
    }

    override fun createCustom(constraint: WKDialStyleConstraint, input: WKDialStyleAbility.CreateInput): Single<WKDialStyleAbility.CreateOutput> {
        return kitManager.proxySubject.value!!.dialStyleAbility.createCustom(constraint, input)
    }

    /**
     * The WKDialStyleResources this takes is the type that requestCloudDialStyleResources yields,
     * and the constraint it returns is the type that createCustom takes.
     */
    override fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint> {
        return kitManager.proxySubject.value!!.dialStyleAbility.requestConstraint(resources)
    }
}
