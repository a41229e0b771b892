/*
 * Forwards dial listing, selection, install and uninstall to the dial ability of the kit held by
 * proxySubject at call time. Only observeDialsChange follows kit switches; its switchMap ends the
 * previous kit's dial stream when a new kit arrives.
 */
package com.pritezo.wearkit.core.ability.dial

import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * WKDialAbility of the kit current at each call; the dial stream follows kit switches.
 */
internal class DialAbilityImpl(private val kitManager: ProxyWearKit) : WKDialAbility {

    /**
     * Throws while proxySubject holds no kit.
     */
    private fun current(): WKDialAbility = kitManager.proxySubject.value!!.dialAbility

    override val compat: WKDialAbility.Compat
        get() = current().compat

    override fun requestDials(): Single<List<WKDialInfo>> = current().requestDials()

    override fun observeDialsChange(): Observable<List<WKDialInfo>> =
        kitManager.proxySubject.switchMap { it.dialAbility.observeDialsChange() }

    override fun requestSpaces(): Single<List<WKDialSpace>> = current().requestSpaces()

    override fun select(dialId: String): Completable = current().select(dialId)

    /**
     * spaceIndex may be null and is passed on unchanged; the install stream stays with the kit
     * current at this call.
     */
    override fun install(dialId: String, file: File, spaceIndex: Int?): Observable<Int> =
        current().install(dialId, file, spaceIndex)

    override fun uninstall(dialId: String): Completable = current().uninstall(dialId)

    /**
     * Both uninstall forms go straight to the current kit.
     */
    override fun uninstall(dialId: String, spaceIndex: Int): Completable = current().uninstall(dialId, spaceIndex)
}
