/*
 * Passes each temperature call on to the kit that proxySubject holds when the call is made. The
 * getter and the three one-shot calls dereference that value with !!, so they throw
 * NullPointerException while no kit is held. observeMonitorConfig does not read the value. It
 * switchMaps over proxySubject, so it waits for a kit and moves to each new kit's config stream
 * when the kit is replaced.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.TemperatureItem
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class TemperatureAbilityProxy(private val kitManager: ProxyWearKit) : WKTemperatureAbility {

    override val compat: WKTemperatureAbility.Compat
        get() = kitManager.proxySubject.value!!.temperatureAbility.compat

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return kitManager.proxySubject.value!!.temperatureAbility.setMonitorConfig(config)
    }

    override fun getMonitorConfig(): WKMonitorConfig =
        kitManager.proxySubject.value!!.temperatureAbility.getMonitorConfig()

    override fun measureRealtime(durationSeconds: Int): Observable<TemperatureItem> {
        return kitManager.proxySubject.value!!.temperatureAbility.measureRealtime(durationSeconds)
    }

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return kitManager.proxySubject.switchMap(ReplayMonitorConfigMapper(replay))
    }

    /**
     * Keeps the replay flag given to observeMonitorConfig and hands it to every kit that
     * proxySubject emits, so each re-subscription after a kit change asks for replay the same way.
     */
    private class ReplayMonitorConfigMapper(private val replay: Boolean) : Function<WKWearKit, ObservableSource<out WKMonitorConfig>> {
        override fun apply(kit: WKWearKit): ObservableSource<out WKMonitorConfig> {
            return kit.temperatureAbility.observeMonitorConfig(replay)
        }
    }
}
