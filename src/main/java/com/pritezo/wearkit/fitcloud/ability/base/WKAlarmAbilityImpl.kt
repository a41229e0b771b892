/*
 * Maps the wearkit alarm API onto the connector's settings. Each call chooses between the schedule
 * protocol and the older alarm protocol by checking the SCHEDULE feature. Reads convert SDK alarms
 * or schedules to WKAlarm, and change messages of the matching type trigger a fresh read. Writes
 * truncate the list to the device maximum and normalize ids into 0 until the written count.
 * Reassigned ids are written back into the caller's WKAlarm objects.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.model.WKAlarm
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class WKAlarmAbilityImpl(rawConnector: FcConnector) : WKAlarmAbility {

    private val connector = rawConnector

    override val compat: WKAlarmAbility.Compat = object : WKAlarmAbility.Compat {
        // Fixed value, independent of the device.
        override val labelMaxBytes: Int get() = 32
        override val isSupportType: Boolean get() = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.SCHEDULE)
        // Uses the same SCHEDULE check as reads and writes, so the limit matches the protocol in
        // use.
        override val alarmMaxNumber: Int
            get() = if (isSupportType) {
                connector.settingsFeature().getScheduleMaxSize()
            } else {
                connector.settingsFeature().getAlarmMaxSize()
            }
    }

    override fun observeAlarmsChange(): Observable<List<WKAlarm>> {
        return connector.messageFeature().observerMessage()
            .filter {
                if (compat.isSupportType) {
                    //Event has new type
                    it.type == FcMessageType.SCHEDULE_CHANGED
                } else {
                    //Use old type
                    it.type == FcMessageType.ALARM_CHANGED
                }
            }
            .switchMap {
                // switchMap drops a read still in flight when a newer change message arrives, so
                // only the latest list is emitted.
                requestAlarms().toObservable()
            }
    }

    /**
     * defer re-evaluates the protocol choice on each subscription.
     */
    override fun requestAlarms(): Single<List<WKAlarm>> = Single.defer {
        if (compat.isSupportType) {
            connector.settingsFeature().requestSchedules().map { it.toWkAlarms() }
        } else {
            connector.settingsFeature().requestAlarms().map { it.toWkAlarms() }
        }
    }

    override fun setAlarms(list: List<WKAlarm>?): Completable = Completable.defer {
        if (compat.isSupportType) {
            connector.settingsFeature().setSchedules(list.toFcSchedules())
        } else {
            connector.settingsFeature().setAlarms(list.toFcAlarms())
        }
    }

    private fun List<FcAlarm>?.toWkAlarms(): List<WKAlarm> {
        if (this == null || this.isEmpty()) {
            return emptyList()
        }

        val maxLimit = this.size

        val freeIds = LinkedHashSet<Int>()

        for (id in 0 until maxLimit) {
            freeIds.add(id)
        }

        // 1. Mark used IDs (1 .. maxLimit-1)
        for (it in this) {
            // Id 0 is never marked as used, so an alarm with id 0 always takes an id from the free
            // set. That id may still be 0.
            if (it.id >= 1) {
                freeIds.remove(it.id)
            }
        }

        val result = ArrayList<WKAlarm>(maxLimit)

        // For example, ids [0, 2, 7] with size 3: the free set {0,1,2} loses 2. The alarm with id
        // 0 gets 0, id 2 stays, and id 7 gets 1, giving [0, 2, 1]. Two alarms sharing a valid id
        // both keep it.
        for (it in this) {
            // Transform
            val wkAlarm = if (it.id < 1 || it.id >= maxLimit) {
                // Reassign ID
                val newId = freeIds.first()
                freeIds.remove(newId) // O(1)
                WKAlarm(newId)
            } else {
                WKAlarm(it.id)
            }

            wkAlarm.apply {
                hour = it.hour
                minute = it.minute
                label = it.label
                isEnabled = it.isEnabled
                repeat = it.repeat
                // Only schedule entries carry a type; for plain alarms, type is left untouched.
                if (it is FcSchedule) {
                    type = it.type
                }
            }

            result.add(wkAlarm)
        }
        return result
    }

    private fun WKAlarm.toFcAlarm(id: Int): FcAlarm {
        return FcAlarm(id).apply {
            hour = this@toFcAlarm.hour
            minute = this@toFcAlarm.minute
            label = this@toFcAlarm.label
            isEnabled = this@toFcAlarm.isEnabled
            repeat = this@toFcAlarm.repeat
            adjust()
        }
    }

    /**
     * Copies the FcAlarm fields into a schedule with the same id. The caller sets the type.
     */
    private fun FcAlarm.toFcSchedule(): FcSchedule {
        return FcSchedule(id).apply {
            year = this@toFcSchedule.year
            month = this@toFcSchedule.month
            day = this@toFcSchedule.day
            hour = this@toFcSchedule.hour
            minute = this@toFcSchedule.minute
            repeat = this@toFcSchedule.repeat
            isEnabled = this@toFcSchedule.isEnabled
            label = this@toFcSchedule.label
        }
    }

    private fun List<WKAlarm>?.toFcAlarms(): List<FcAlarm>? {
        // A null or empty list is sent to the device as null.
        if (this == null || this.isEmpty()) return null

        // Entries past the device maximum are dropped. For example, ids [-1, 5, 0] with a maximum
        // of 2 keep two entries: -1 becomes 0 and 5 becomes 1.
        val limit = this.size.coerceAtMost(compat.alarmMaxNumber)

        val freeIds = LinkedHashSet<Int>()

        for (id in 0 until limit) {
            freeIds.add(id)
        }

        // 1. Mark used IDs
        for (i in 0 until limit) {
            val alarm = this[i]
            if (alarm.alarmId >= 0) {
                freeIds.remove(alarm.alarmId)
            }
        }

        val result = ArrayList<FcAlarm>(limit)

        for (i in 0 until limit) {
            val alarm = this[i]

            // Transform
            val newAlarm = if (alarm.alarmId < 0 || alarm.alarmId >= limit) {
                // Reassign ID and write it back to the caller's alarm
                val newId = freeIds.first()
                freeIds.remove(newId) // O(1)
                alarm.__setAlarmId(newId)
                alarm.toFcAlarm(newId)
            } else {
                alarm.toFcAlarm(alarm.alarmId)
            }

            result.add(newAlarm)
        }
        return result
    }

    private fun List<WKAlarm>?.toFcSchedules(): List<FcSchedule>? {
        if (this == null || this.isEmpty()) return null

        // toFcAlarms keeps the first entries in order, so each index matches its source WKAlarm
        // for copying the type.
        return toFcAlarms()?.mapIndexed { index, fcAlarm ->
            fcAlarm.toFcSchedule().apply {
                // A missing entry or type becomes 0.
                type = this@toFcSchedules.getOrNull(index)?.type ?: 0
            }
        }
    }
}
