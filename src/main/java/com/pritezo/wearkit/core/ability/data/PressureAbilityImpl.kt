/*
 * Routes pressure monitor config and realtime measurement to the kit held by proxySubject at the
 * time of each call. Only observeMonitorConfig follows kit switches, by switchMap.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKPressureAbility of the kit current at each call; the config stream follows kit switches.
 */
internal class PressureAbilityImpl(private val kitManager: ProxyWearKit) : WKPressureAbility {

    /**
     * Looked up on every call, so it throws NullPointerException while no kit is held.
     */
    private fun current(): WKPressureAbility = kitManager.proxySubject.value!!.pressureAbility

    override val compat: WKPressureAbility.Compat
        get() = current().compat

    override fun getMonitorConfig(): WKMonitorConfig = current().getMonitorConfig()

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> =
        kitManager.proxySubject.switchMap { it.pressureAbility.observeMonitorConfig(replay) }

    /**
     * The config goes to the kit current now, even if the Completable is subscribed after a
     * switch.
     */
    override fun setMonitorConfig(config: WKMonitorConfig): Completable = current().setMonitorConfig(config)

    override fun measureRealtime(durationSeconds: Int): Observable<Int> = current().measureRealtime(durationSeconds)
}
