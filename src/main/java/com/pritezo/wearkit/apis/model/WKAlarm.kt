package com.pritezo.wearkit.apis.model

/**
 * An alarm of the device. [alarmId] is its slot; a kit that moves the alarm to another slot
 * writes the new one back with [__setAlarmId]. [repeat] holds one bit per weekday (bit 0 Monday).
 */
class WKAlarm(alarmId: Int) {

    var alarmId: Int = alarmId
        private set

    var hour: Int = 0
    var minute: Int = 0
    var label: String? = null
    var isEnabled: Boolean = false
    var repeat: Int = 0

    /** 0 a plain alarm; other values are the kit's kinds (for example a schedule entry). */
    var type: Int = 0

    @Suppress("FunctionName")
    fun __setAlarmId(id: Int) {
        alarmId = id
    }

    override fun toString(): String =
        "WKAlarm(alarmId=$alarmId, hour=$hour, minute=$minute, label=$label, isEnabled=$isEnabled, repeat=$repeat, type=$type)"
}
