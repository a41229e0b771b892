package com.pritezo.fitcloud.sdk.v2.model.settings

import java.util.Calendar

/**
 * An alarm of the watch. [month] is 0..11 as in [Calendar.MONTH]; [repeat] holds [FcRepeatFlag]
 * days, 0 for a single alarm.
 */
open class FcAlarm(var id: Int) {
    var isEnabled: Boolean = false
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var hour: Int = 0
    var minute: Int = 0
    var repeat: Int = 0
    var label: String? = null

    /**
     * Gives a single alarm the date of its next ring: today when the time is still ahead, else
     * tomorrow. A repeating alarm keeps its date.
     */
    fun adjust() {
        if (repeat != 0) return
        val now = Calendar.getInstance()
        val ring = Calendar.getInstance()
        ring.set(Calendar.HOUR_OF_DAY, hour)
        ring.set(Calendar.MINUTE, minute)
        ring.set(Calendar.SECOND, 0)
        ring.set(Calendar.MILLISECOND, 0)
        if (!ring.after(now)) {
            ring.add(Calendar.DATE, 1)
        }
        year = ring.get(Calendar.YEAR)
        month = ring.get(Calendar.MONTH)
        day = ring.get(Calendar.DAY_OF_MONTH)
    }

    override fun toString(): String {
        return "${javaClass.simpleName}{id:$id enabled:$isEnabled $year-$month-$day $hour:$minute repeat:$repeat label:$label}"
    }
}

/** A schedule: an alarm with a [type] the watch shows it as. */
class FcSchedule(id: Int) : FcAlarm(id) {
    var type: Int = 0
}
