/*
 * Passes the find commands to the finder ability of the kit held by proxySubject when each method
 * is called; they throw while no kit is held.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKFinderAbility of the kit current at each call; the message stream follows kit switches.
 */
internal class FinderAbilityImpl(private val kitManager: ProxyWearKit) : WKFinderAbility {

    override fun findWatch(): Completable = kitManager.proxySubject.value!!.finderAbility.findWatch()

    override fun stopFindWatch(): Completable = kitManager.proxySubject.value!!.finderAbility.stopFindWatch()

    override fun foundPhone(): Completable = kitManager.proxySubject.value!!.finderAbility.foundPhone()

    /**
     * switchMap resubscribes on every kit emission, so messages come only from the latest kit.
     */
    override fun observeFinderMessage(): Observable<Int> =
        kitManager.proxySubject.switchMap { it.finderAbility.observeFinderMessage() }
}
