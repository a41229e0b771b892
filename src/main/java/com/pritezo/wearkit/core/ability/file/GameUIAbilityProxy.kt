/*
 * Passes game UI calls on to the kit that proxySubject holds when each call is made, using !!, so
 * every member throws NullPointerException while no kit is held. Each returned Single or
 * Observable comes from that kit and is not moved to a later one.
 */
package com.pritezo.wearkit.core.ability.file

import com.pritezo.wearkit.apis.ability.file.WKGameUIAbility
import com.pritezo.wearkit.apis.model.file.WKGameUIInfo
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKGameUISpace
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class GameUIAbilityProxy(private val kitManager: ProxyWearKit) : WKGameUIAbility {

    override val compat: WKGameUIAbility.Compat
        get() = kitManager.proxySubject.value!!.gameUIAbility.compat

    override fun requestGames(): Single<List<WKGameUIInfo>> {
        return kitManager.proxySubject.value!!.gameUIAbility.requestGames()
    }

    override fun requestSpaces(): Single<List<WKGameUISpace>> {
        return kitManager.proxySubject.value!!.gameUIAbility.requestSpaces()
    }

    /**
     * The nullable index is passed through unchanged, so a null index is left for the kit's own
     * install to handle.
     */
    override fun install(file: File, index: Int?): Observable<Int> {
        return kitManager.proxySubject.value!!.gameUIAbility.install(file, index)
    }

    override fun requestSupportGames(): Single<Set<Int>> {
        return kitManager.proxySubject.value!!.gameUIAbility.requestSupportGames()
    }

    override fun requestCloudGameUIResources(): Single<List<WKGameUIResources>> {
        return kitManager.proxySubject.value!!.gameUIAbility.requestCloudGameUIResources()
    }
}
