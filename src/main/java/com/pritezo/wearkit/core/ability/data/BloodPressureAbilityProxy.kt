/*
 * Forwards blood-pressure calls to the delegate kit held by the proxy subject. Only
 * observeMonitorConfig follows delegate changes through switchMap. compat, getMonitorConfig,
 * measureRealtime and setMonitorConfig read the subject's current value once, and that value must
 * be non-null.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * WKBloodPressureAbility implemented by proxy
 */
internal class BloodPressureAbilityProxy(val kitManager: ProxyWearKit) : WKBloodPressureAbility {

    override val compat: WKBloodPressureAbility.Compat get() = kitManager.proxySubject.value!!.bloodPressureAbility.compat

    override fun getMonitorConfig(): WKMonitorConfig = kitManager.proxySubject.value!!.bloodPressureAbility.getMonitorConfig()

    /**
     * Unlike the observe method, this stream is bound to the delegate present at call time; this
     * code does not move it to a later delegate the subject emits.
     */
    override fun measureRealtime(durationSeconds: Int): Observable<BloodPressureItem> {
        return kitManager.proxySubject.value!!.bloodPressureAbility.measureRealtime(durationSeconds)
    }

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return kitManager.proxySubject.switchMap {
            it.bloodPressureAbility.observeMonitorConfig(replay)
        }
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return kitManager.proxySubject.value!!.bloodPressureAbility.setMonitorConfig(config)
    }
}
