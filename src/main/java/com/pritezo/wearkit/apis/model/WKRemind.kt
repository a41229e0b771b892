package com.pritezo.wearkit.apis.model

import com.pritezo.wearkit.base.model.config.TimeRangeConfig

/**
 * A remind of the device (sit too long, drink water, take medicine, or a custom one). Times are
 * minutes of the day. In [Mode.TIMES] it fires at each of [times]; in [Mode.PERIOD] every
 * [interval] minutes between [start] and [end], except within [dnd]. [repeat] holds one bit per
 * weekday.
 */
class WKRemind(val type: Type) : Cloneable {

    sealed class Type {
        object Sedentary : Type()
        object DrinkWater : Type()
        object TakeMedicine : Type()
        data class Custom(val id: Int) : Type()
    }

    enum class Mode { TIMES, PERIOD }

    var name: String = ""
    var note: String = ""
    var isEnabled: Boolean = false
    var dnd: TimeRangeConfig = TimeRangeConfig(false, 0, 0)
    var mode: Mode = Mode.PERIOD
    var times: MutableList<Int> = ArrayList()
    var start: Int = 0
    var end: Int = 0
    var interval: Int = 0
    var repeat: Int = 0

    public override fun clone(): WKRemind {
        val copy = super.clone() as WKRemind
        copy.times = ArrayList(times)
        return copy
    }

    override fun toString(): String =
        "WKRemind(type=$type, name=$name, isEnabled=$isEnabled, mode=$mode, times=$times, start=$start, end=$end, interval=$interval, repeat=$repeat, dnd=$dnd)"
}
