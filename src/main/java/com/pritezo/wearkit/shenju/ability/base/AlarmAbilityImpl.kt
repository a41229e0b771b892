/*
 * Bridges WKAlarmAbility to the SJUniWatch alarm app, converting WKAlarm to and from WmAlarm.
 * Writes pass through toSdkAlarms, which caps the list and fills out-of-range ids, and
 * AlarmUpdateVerifier then checks the SDK's boolean reply. Reads and change events map each
 * WmAlarm back, using its list position as its id.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.apps.AlarmRepeatOption
import com.base.sdk.entity.apps.WmAlarm
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.WKAlarm

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer

class AlarmAbilityImpl(
    private val rawSDK: SJUniWatch
) : WKAlarmAbility {

    override val compat: WKAlarmAbility.Compat = AlarmCompat()

    class AlarmCompat : WKAlarmAbility.Compat {
        override val isSupportType: Boolean = false
        override val labelMaxBytes: Int = 20
        override val alarmMaxNumber: Int = 10
    }

    /**
     * A null or empty list sends an empty list. A false reply makes the verifier throw inside
     * doOnSuccess, which surfaces as WKOperationException on the Completable.
     */
    override fun setAlarms(alarms: List<WKAlarm>?): Completable {
        return rawSDK.wmApps.appAlarm.updateAlarmList(toSdkAlarms(alarms))
            .doOnSuccess(AlarmUpdateVerifier.INSTANCE)
            .ignoreElement()
    }

    override fun requestAlarms(): Single<List<WKAlarm>> {
        return rawSDK.wmApps.appAlarm.getAlarmList
            .map { alarms ->
                alarms.mapIndexed { index, alarm ->
                    toWkAlarm(alarm, index)
                }
            }
    }

    override fun observeAlarmsChange(): Observable<List<WKAlarm>> {
        return rawSDK.wmApps.appAlarm.observeAlarmList
            .map { alarms ->
                alarms.mapIndexed { index, alarm ->
                    toWkAlarm(alarm, index)
                }
            }
    }

    private fun toSdkAlarms(alarms: List<WKAlarm>?): List<WmAlarm> {
        if (alarms.isNullOrEmpty()) return emptyList()

        val maxNumber = compat.alarmMaxNumber
        // Alarms past the cap are dropped: with 12 alarms and a cap of 10, count is 10.
        val count = alarms.size.coerceAtMost(maxNumber)

        // Ids in [0, count) not yet taken by any alarm
        val unusedAlarmIds = mutableSetOf<Int>()
        for (position in 0 until count) {
            unusedAlarmIds.add(position)
        }
        // Example with ids [2, -1, 7] and count 3: the set starts as {0, 1, 2} and loses 2,
        // leaving {0, 1}. Duplicate in-range ids keep their shared value.
        for (i in 0 until count) {
            val alarm = alarms[i]
            val currId = alarm.alarmId
            if (currId >= 0) {
                unusedAlarmIds.remove(currId)
            }
        }

        val results = ArrayList<WmAlarm>(count)
        for (i in 0 until count) {
            val alarm = alarms[i]
            val currId = alarm.alarmId
            // Alarms with an out-of-range id get the first free one
            if (currId < 0 || currId >= count) {
                // Continuing the example, -1 takes 0 and 7 takes 1. The set keeps insertion order,
                // so first() yields the lowest free id, and it never runs empty because each
                // in-range alarm removes at most one id.
                val id = unusedAlarmIds.first()
                unusedAlarmIds.remove(id)
                // This writes the new id into the caller's WKAlarm, while the WmAlarm below is
                // built from label, time and repeat only.
                alarm.__setAlarmId(id)
            }
            val sleepAlarm = WmAlarm(
                alarm.label ?: "",
                alarm.hour,
                alarm.minute,
                AlarmRepeatOption.fromValue(alarm.repeat)
            )
            sleepAlarm.isOn = alarm.isEnabled
            results.add(sleepAlarm)
        }
        return results
    }

    private fun toWkAlarm(sdkAlarm: WmAlarm, alarmId: Int): WKAlarm {
        val alarm = WKAlarm(alarmId)
        alarm.hour = sdkAlarm.hour
        alarm.minute = sdkAlarm.minute
        alarm.label = sdkAlarm.alarmName
        alarm.isEnabled = sdkAlarm.isOn
        alarm.repeat = AlarmRepeatOption.toValue(sdkAlarm.repeatOptions)
        return alarm
    }

    /**
     * It is stateless, so the single INSTANCE is shared by every setAlarms call.
     */
    class AlarmUpdateVerifier : Consumer<Boolean> {
        
        companion object {
            val INSTANCE = AlarmUpdateVerifier()    
        }
        
        override fun accept(result: Boolean) {
            if (!result) throw WKOperationException()
        }
    }

}
