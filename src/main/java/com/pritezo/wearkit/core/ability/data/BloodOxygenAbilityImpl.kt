/*
 * Routes blood-oxygen monitor config and realtime measurement to the kit held by proxySubject,
 * resolved by current() on each call. The config stream switchMaps over proxySubject and hands
 * replay to each kit's stream.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKBloodOxygenAbility of the kit current at each call; the config stream follows kit switches.
 */
internal class BloodOxygenAbilityImpl(private val kitManager: ProxyWearKit) : WKBloodOxygenAbility {

    /**
     * Throws while proxySubject holds no kit; the ability is fetched anew on every call.
     */
    private fun current(): WKBloodOxygenAbility = kitManager.proxySubject.value!!.bloodOxygenAbility

    override val compat: WKBloodOxygenAbility.Compat
        get() = current().compat

    override fun getMonitorConfig(): WKMonitorConfig = current().getMonitorConfig()

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> =
        kitManager.proxySubject.switchMap { it.bloodOxygenAbility.observeMonitorConfig(replay) }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable = current().setMonitorConfig(config)

    /**
     * The measurement stream is bound to the kit current at this call and does not follow later
     * switches.
     */
    override fun measureRealtime(durationSeconds: Int): Observable<Int> = current().measureRealtime(durationSeconds)
}
