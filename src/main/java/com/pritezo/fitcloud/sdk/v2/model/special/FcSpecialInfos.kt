package com.pritezo.fitcloud.sdk.v2.model.special

import java.util.Date

/** The classic Bluetooth name and address of the earphones. */
data class FcBluetoothInfo(val name: String, val address: String)

/** The state of both earphones: link, case, charging and battery level in percent. */
data class FcEarphoneInfo(
    val isLeftEarphoneConnected: Boolean,
    val isRightEarphoneConnected: Boolean,
    val isLeftEarphoneInCase: Boolean,
    val isRightEarphoneInCase: Boolean,
    val isLeftEarphoneCharging: Boolean,
    val isRightEarphoneCharging: Boolean,
    val leftEarphoneBatteryLevel: Int,
    val rightEarphoneBatteryLevel: Int,
)

/** The class room mode: on or off, from [start] to [end] (minutes of the day) on [repeat] days. */
data class FcClassRoomModeInfo(val isEnabled: Boolean, val start: Int, val end: Int, val repeat: Int)

/** The parent mode: which settings the child may change, and when games may be played. */
data class FcParentModeInfo(
    val isEnabled: Boolean,
    val timeSettingEnabled: Boolean,
    val enterSettingEnabled: Boolean,
    val alarmSettingEnabled: Boolean,
    val gameDurationEnabled: Boolean,
    val gameStartMinuteOffset: Int,
    val gameEndMinuteOffset: Int,
)

/** How often a game was played on one day. */
data class FcGameplayInfo(val gameType: Int, val times: Int)

/** How often a function of the watch was used on one day. */
data class FcUsageCountInfo(val usageType: Int, val count: Int)

/**
 * The daily goals: steps, distance (in 10 m), calories (cal), when they were set (ms) and minutes
 * of sport.
 */
data class FcExerciseGoal(
    val step: Int,
    val distance: Int,
    val calorie: Int,
    val timestamp: Long,
    val sportDuration: Int,
)

/** A holiday of the Hijri calendar, with its Gregorian start [date] and length in days. */
data class FcHijriHolidayInfo(
    val name: String,
    val nameExtra: String,
    val holidayYear: Int,
    val holidayMonth: Int,
    val holidayDay: Int,
    val dateExtra: String,
    val date: Date,
    val holidayDayCount: Int,
)

/** A colour of the luck amulet. */
data class FcLuckColor(val r: Int, val g: Int, val b: Int)

/** Today's luck: lucky numbers and colours, how lucky (0..15), the lucky direction and a suggestion. */
data class FcLuckAmuletInfo(
    val luckNumber1: Int,
    val luckNumber2: Int,
    val luckNumber3: Int,
    val luckRate: Int,
    val luckColor1: FcLuckColor,
    val luckColor2: FcLuckColor,
    val luckColor3: FcLuckColor,
    val luckDirection: Int,
    val todaySuggestion: String,
)

/** Packs the low four bits of each value, two to a byte, the first value in the high half. */
fun packNibbles(vararg values: Int): ByteArray {
    val result = ByteArray((values.size + 1) / 2)
    values.forEachIndexed { index, value ->
        val nibble = value and 0x0F
        val shift = if (index % 2 == 0) 4 else 0
        result[index / 2] = (result[index / 2].toInt() or (nibble shl shift)).toByte()
    }
    return result
}

/** The audio state of a yoga lesson on the watch. */
data class FcYogaAudioInfo(val first: Int, val second: Int, val third: Int, val fourth: Int)

/** The watch's unique id and its check value. */
data class FcEuidInfo(val euid: String, val check: Int)

/** A festival on whose day the watch shows a blessing. */
data class FcFestivalBlessingInfo(val month: Int, val day: Int, val type: Int)

/** A peripheral measuring device the watch can ask the phone for. */
enum class FcPeripheral(val type: Byte) {
    BLOOD_GLUCOSE_METER(1),
}

/** The watch asks for a measurement of [peripheral]; [request] tells which. */
data class FcPeripheralRequest(val peripheral: FcPeripheral, val request: Int)

/** A measurement of a peripheral, sent to the watch. */
data class FcPeripheralData(val peripheral: FcPeripheral, val timestamp: Long, val value: Int)

/** The phone's answer to a [FcPeripheralRequest]. */
data class FcPeripheralResponse(val peripheral: FcPeripheral, val result: Int)

/** A solar power station: its name and today's and the total energy (Wh). */
data class FcPhotovoltaicStation(val name: String, val todayEnergy: Int, val totalEnergy: Int)
