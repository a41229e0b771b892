package com.pritezo.fitcloud.sdk.v2.model.settings

import java.util.Date

/** A habit the watch reminds of and counts the days of. */
class FcHabit(var id: Int) {
    var type: Int = 0
    var name: String? = null
    var startTime: Date = Date()
    /** Minutes. */
    var duration: Int = 0
    var repeat: Int = 0
    var state: Int = 0
    var reachGoalDays: Int = 0
    var maxReachGoalDays: Int = 0
    var taskDays: Int = 0
    var associatedFunction: Int = 0
    var remindDuration: Int = 0
    var remindAdvance: Int = 0
    var latestAchieveGoalMonth: Int = 0
    var latestAchieveGoalDay: Int = 0
    var achieveGoalRepeat: Int = 0

    override fun toString(): String = "FcHabit{id:$id type:$type name:$name start:$startTime duration:$duration repeat:$repeat state:$state}"
}

/** A task of the child mode, with the coins it rewards. */
class FcTaskInfo(var id: Int) {
    var hour: Int = 0
    var minute: Int = 0
    var label: String? = null
    var isEnabled: Boolean = false
    var repeat: Int = 0
    var type: Int = 0
    var state: Int = 0
    var reward: Int = 0
    var description: String? = null
    var isTimeEnabled: Boolean = false

    /** Keeps the time of day within range. */
    fun adjust() {
        hour = hour.coerceIn(0, 23)
        minute = minute.coerceIn(0, 59)
        reward = reward.coerceIn(0, 0xFFFF)
    }

    override fun toString(): String = "FcTaskInfo{id:$id $hour:$minute label:$label enabled:$isEnabled type:$type reward:$reward}"
}
