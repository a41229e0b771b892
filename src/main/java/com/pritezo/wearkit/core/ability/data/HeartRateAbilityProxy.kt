/*
 * Forwards heart-rate calls to the delegate kit held by the proxy subject, covering alarm,
 * monitor, HRV and max-threshold settings plus realtime measurement. The two observe methods
 * switchMap over the subject, so one subscription follows each new delegate and drops the previous
 * one's stream. Every other method reads the subject's current value once via !!, which throws
 * when no delegate has been set, and returns that delegate's result unchanged.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.model.config.WKHRVConfig
import com.pritezo.wearkit.apis.model.config.WKHeartRateAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * WKHeartRateAbility implemented by proxy
 */
internal class HeartRateAbilityProxy(val kitManager: ProxyWearKit) : WKHeartRateAbility {

    override fun getAlarmConfig(): WKHeartRateAlarmConfig = kitManager.proxySubject.value!!.heartRateAbility.getAlarmConfig()

    override fun getCompat(): WKHeartRateAbility.Compat = kitManager.proxySubject.value!!.heartRateAbility.getCompat()

    override fun getHRVConfig(): Single<WKHRVConfig> {
        return kitManager.proxySubject.value!!.heartRateAbility.getHRVConfig()
    }

    /**
     * Read from the current delegate on every call, not cached here.
     */
    override fun getMaxThreshold(): Int = kitManager.proxySubject.value!!.heartRateAbility.getMaxThreshold()

    override fun getMonitorConfig(): WKMonitorConfig = kitManager.proxySubject.value!!.heartRateAbility.getMonitorConfig()

    /**
     * The measurement stream belongs to the delegate present at this call; a later delegate
     * emitted by the subject does not take it over.
     */
    override fun measureRealtime(durationSeconds: Int): Observable<Int> {
        return kitManager.proxySubject.value!!.heartRateAbility.measureRealtime(durationSeconds)
    }

    override fun observeAlarmConfig(replay: Boolean): Observable<WKHeartRateAlarmConfig> {
        return kitManager.proxySubject.switchMap {
            it.heartRateAbility.observeAlarmConfig(replay)
        }
    }

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return kitManager.proxySubject.switchMap {
            it.heartRateAbility.observeMonitorConfig(replay)
        }
    }

    override fun setAlarmConfig(config: WKHeartRateAlarmConfig): Completable {
        return kitManager.proxySubject.value!!.heartRateAbility.setAlarmConfig(config)
    }

    override fun setHRVConfig(config: WKHRVConfig): Completable {
        return kitManager.proxySubject.value!!.heartRateAbility.setHRVConfig(config)
    }

    /**
     * No range check is done here; the threshold goes to the current delegate unchanged.
     */
    override fun setMaxThreshold(threshold: Int): Completable {
        return kitManager.proxySubject.value!!.heartRateAbility.setMaxThreshold(threshold)
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return kitManager.proxySubject.value!!.heartRateAbility.setMonitorConfig(config)
    }
}
