/*
 * Forwards each sport UI call to the sportUIAbility of the kit currently held in
 * kitManager.proxySubject, so callers keep one stable object while the kit behind it can change.
 * The kit is looked up when a method is called, not when the returned stream is subscribed. A
 * Single or Observable created before a kit change therefore still talks to the old kit. With no
 * kit held, each member throws NullPointerException.
 */
package com.pritezo.wearkit.core.ability.file

import com.pritezo.wearkit.apis.ability.file.WKSportUIAbility
import com.pritezo.wearkit.apis.model.file.WKSportUIInfo
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.apis.model.file.WKSportUISpace
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class SportUiAbilityProxy(private val kitManager: ProxyWearKit) : WKSportUIAbility {

    override val compat: WKSportUIAbility.Compat get() = kitManager.proxySubject.value!!.sportUIAbility.compat

    /**
     * offset is passed on unchanged, including null, and the emitted Int values come straight from
     * the current kit's install.
     */
    override fun install(file: File, offset: Int?): Observable<Int> {
        return kitManager.proxySubject.value!!.sportUIAbility.install(file, offset)
    }

    override fun requestSports(): Single<List<WKSportUIInfo>> {
        return kitManager.proxySubject.value!!.sportUIAbility.requestSports()
    }

    override fun requestSpaces(): Single<List<WKSportUISpace>> {
        return kitManager.proxySubject.value!!.sportUIAbility.requestSpaces()
    }

    override fun requestSupportSports(): Single<Set<Int>> {
        return kitManager.proxySubject.value!!.sportUIAbility.requestSupportSports()
    }

    override fun requestCloudSportUIResources(): Single<List<WKSportUIResources>> {
        return kitManager.proxySubject.value!!.sportUIAbility.requestCloudSportUIResources()
    }
}
