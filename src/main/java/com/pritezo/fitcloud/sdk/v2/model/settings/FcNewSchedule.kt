package com.pritezo.fitcloud.sdk.v2.model.settings

import java.util.Calendar

/**
 * Schedule settings item.
 * @property id Schedule identifier and maximum [ID_MAX].
 * @property isEnabled Whether this schedule is enabled.
 * A non-repeating schedule whose reminder time has passed reads as disabled.
 * @property year Schedule reminder date year.
 * @property month Schedule reminder date month, from 0 to 11. This is consistent with [Calendar.MONTH]
 * @property day Schedule reminder date day of month.
 * @property hour Schedule reminder time hour, from 0 to 23.
 * @property minute Schedule reminder time minute, from 0 to 59.
 * @property repeat Schedule repeat days, [repeat]=0 means Non-repeat.
 * @property remindAdvance Remind me in advance option.
 * @property title Schedule title, max size is [TITLE_MAX_BYTES] bytes.
 * @property content Schedule content, max size is [CONTENT_MAX_BYTES] bytes.
 */
class FcNewSchedule(override var id: Int) : IdentifiableItem {

    companion object {
        /**
         * Min supported id.
         */
        const val ID_MIN = 0

        /**
         * Max supported id.
         */
        const val ID_MAX = 127

        /**
         * Max bytes for title.
         */
        const val TITLE_MAX_BYTES = 60

        /**
         * Max bytes for content.
         */
        const val CONTENT_MAX_BYTES = 300

        /**
         * Find a new, unused id from existing schedules.
         * @param maxId The max available id. Note: [maxId] is more like a hint.
         * If [maxId] is larger than the [ID_MAX], will use [ID_MAX].
         * You should not determine whether the new id is less than or equal to [maxId].
         */
        fun findNewId(list: List<FcNewSchedule>, maxId: Int = ID_MAX): Int {
            // maxId is clamped into ID_MIN..ID_MAX first, so 200 becomes 127 and -5 becomes 0.
            return IdentifiableItem.findNewId(list, ID_MIN, maxId.coerceIn(ID_MIN, ID_MAX))
        }
    }

    var isEnabled: Boolean = false
        get() {
            //compatible: a non-repeating schedule whose time has passed turns disabled
            if (repeat == 0 && field) {
                // Rebuilds the reminder moment with seconds and milliseconds zeroed; month is
                // 0-based, as Calendar expects.
                val now = Calendar.getInstance()
                val mills = now.timeInMillis
                now.set(year, month, day, hour, minute, 0)
                now.set(Calendar.MILLISECOND, 0)
                // Only a current time strictly after the reminder moment disables it.
                if (mills > now.timeInMillis) {
                    // This writes the backing field, so the flag stays false afterwards even if
                    // the date is later moved forward.
                    field = false
                }
            }
            return field
        }

    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var hour: Int = 0
    var minute: Int = 0
    var repeat: Int = 0
    var remindAdvance: Int = 0
    var title: String? = null
    var content: String? = null

    override fun toString(): String {
        // Reading isEnabled here can clear the flag, so logging may change state.
        return "FcNewSchedule{" +
                "id:" + id +
                " enabled:" + isEnabled +
                " year:" + year +
                " month:" + month +
                " day:" + day +
                " hour:" + hour +
                " minute:" + minute +
                " repeat:" + repeat +
                " remindAdvance:" + remindAdvance +
                " title:" + title +
                " content:" + content +
                '}'
    }
}
