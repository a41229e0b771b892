/*
 * Forwards each call to the alarm ability of the kit held in proxySubject when the method is
 * called, so calls throw while the subject has no value. The change stream is a switchMap over
 * proxySubject, dropping the old kit's stream whenever another kit is emitted.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.model.WKAlarm
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * WKAlarmAbility of the kit current at each call; the change stream follows kit switches.
 */
internal class AlarmAbilityImpl(private val kitManager: ProxyWearKit) : WKAlarmAbility {

    override val compat: WKAlarmAbility.Compat
        get() = kitManager.proxySubject.value!!.alarmAbility.compat

    override fun observeAlarmsChange(): Observable<List<WKAlarm>> =
        kitManager.proxySubject.switchMap { it.alarmAbility.observeAlarmsChange() }

    override fun requestAlarms(): Single<List<WKAlarm>> =
        kitManager.proxySubject.value!!.alarmAbility.requestAlarms()

    override fun setAlarms(alarms: List<WKAlarm>?): Completable =
        kitManager.proxySubject.value!!.alarmAbility.setAlarms(alarms)
}
