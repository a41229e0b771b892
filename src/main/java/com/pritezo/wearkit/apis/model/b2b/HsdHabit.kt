package com.pritezo.wearkit.apis.model.b2b

/**
 * A habit the child keeps: [time] (minutes of the day) for [duration] minutes on the [repeat]
 * days, with its goal counts and reminder. [id] is its slot; a kit that moves it to another slot
 * writes the new one back with [__setId].
 */
class HsdHabit(id: Int) {

    var id: Int = id
        private set

    var type: Int = 0
    var label: String? = null
    var time: Int = 0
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

    @Suppress("FunctionName")
    fun __setId(id: Int) {
        this.id = id
    }

    override fun toString(): String =
        "HsdHabit(id=$id, type=$type, label=$label, time=$time, duration=$duration, repeat=$repeat, state=$state, reachGoalDays=$reachGoalDays)"
}
