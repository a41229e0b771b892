package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKAlarm
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKAlarmAbility {

    interface Compat {
        /** Whether an alarm may carry a type (a plain alarm or a schedule entry). */
        val isSupportType: Boolean
        val alarmMaxNumber: Int
        val labelMaxBytes: Int
    }

    val compat: Compat

    fun observeAlarmsChange(): Observable<List<WKAlarm>>
    fun requestAlarms(): Single<List<WKAlarm>>

    /** Replaces the device's alarms; a new alarm gets its id written back. */
    fun setAlarms(alarms: List<WKAlarm>?): Completable
}
