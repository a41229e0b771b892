package com.pritezo.wearkit.apis.model.b2b

/**
 * A task for the child, worth [coins] when done. [id] is its slot; a kit that moves it to another
 * slot writes the new one back with [__setId]. [time] is minutes of the day, [repeat] one bit per
 * weekday.
 */
class HsdTask(id: Int) {

    var id: Int = id
        private set

    var time: Int = 0
    var label: String? = null
    var isEnabled: Boolean = false
    var repeat: Int = 0
    var type: Int = 0
    var state: Int = 0
    var coins: Int = 0
    var description: String? = null
    var isTimeEnabled: Boolean = false

    @Suppress("FunctionName")
    fun __setId(id: Int) {
        this.id = id
    }

    override fun toString(): String =
        "HsdTask(id=$id, time=$time, label=$label, isEnabled=$isEnabled, repeat=$repeat, type=$type, state=$state, coins=$coins, description=$description, isTimeEnabled=$isTimeEnabled)"
}
