/*
 * Bridges the device's schedule settings on FcConnector to WKScheduleAbility. Reads fetch the
 * device's schedules and convert each one to a WKSchedule. Writes convert the caller's list back
 * before sending it. Each read of scheduleMaxNumber asks the connector again, while the content
 * and title byte limits are fixed. On a write, the list is cut to the device maximum and every id
 * is forced into 0..maxId. Out-of-range ids take the lowest free id, which is also stored on the
 * caller's WKSchedule.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.settings.FcNewSchedule
import com.pritezo.wearkit.apis.ability.special.WKScheduleAbility
import com.pritezo.wearkit.apis.model.special.WKSchedule
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class FcScheduleAbility(rawConnector: FcConnector) : WKScheduleAbility {

    val connector: FcConnector = rawConnector

    override val compat: WKScheduleAbility.Compat = object : WKScheduleAbility.Compat {
        override val scheduleMaxNumber: Int get() {
            return connector.settingsFeature().getNewScheduleMaxSize()
        }

        override val contentMaxBytes: Int get() {
            return 300
        }

        override val titleMaxBytes: Int get() {
            return 60
        }
    }

    override fun requestSchedules(): Single<List<WKSchedule>> {
        return connector.settingsFeature().requestNewSchedules().map { schedules ->
            schedules.map { schedule ->
                schedule.toWK()
            }
        }
    }

    override fun setSchedules(list: List<WKSchedule>?): Completable {
        // Deferring runs toFc, which queries the device limit, at subscription time rather than
        // when setSchedules is called.
        return Completable.defer {
            connector.settingsFeature().setNewSchedules(list.toFc())
        }
    }

    private fun FcNewSchedule.toWK(): WKSchedule {
        return WKSchedule(id).also {
            it.year = year
            it.month = month
            it.day = day
            it.hour = hour
            it.minute = minute
            it.repeat = repeat
            it.remindAdvance = remindAdvance
            it.isEnabled = isEnabled
            it.title = title
            it.content = content
        }
    }

    private fun List<WKSchedule>?.toFc(): List<FcNewSchedule>? {
        // A null or empty list becomes null, and setNewSchedules receives it as is.
        if (isNullOrEmpty()) return null
        var maxNumber = compat.scheduleMaxNumber
        // A non-positive limit also yields null instead of sending a list.
        if (maxNumber <= 0) return null

        val actualSize = minOf(size, maxNumber)

        // Ids are zero-based, so a limit of 10 gives ids 0..9; a limit of 200 is capped at maxId
        // 127.
        maxNumber--
        val maxId = maxNumber.coerceIn(0, 127)
        val availableIds = LinkedHashSet<Int>()

        for (id in 0..maxId) {
            availableIds.add(id)
        }

        // The first pass removes ids already held by in-range schedules, so the second pass only
        // hands out ids no kept schedule claims.
        for (index in 0 until actualSize) {
            val schedule = this[index]
            if (schedule.scheduleId in 0..maxId) {
                availableIds.remove(schedule.scheduleId)
            }
        }

        val result = ArrayList<FcNewSchedule>(actualSize)
        for (index in 0 until actualSize) {
            var schedule = this[index]
            val id: Int
            // Ids inside the valid range are kept; any other schedule gets the first free id
            if (schedule.scheduleId in 0..maxId) {
                id = schedule.scheduleId
            } else {
                id = availableIds.first()
                availableIds.remove(id)
                schedule.__setScheduleId(id)
            }
            val newSchedule = FcNewSchedule(id).also {
                it.year = schedule.year
                it.month = schedule.month
                it.day = schedule.day
                it.hour = schedule.hour
                it.minute = schedule.minute
                it.repeat = schedule.repeat
                it.remindAdvance = schedule.remindAdvance
                it.isEnabled = schedule.isEnabled
                it.title = schedule.title
                it.content = schedule.content
            }
            result.add(newSchedule)
        }
        return result
    }
}
