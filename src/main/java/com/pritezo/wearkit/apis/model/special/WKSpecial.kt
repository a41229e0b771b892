package com.pritezo.wearkit.apis.model.special

import androidx.annotation.IntDef

/** A date of the Hijri calendar. */
data class WKHijriDate(val year: Int, val month: Int, val day: Int)

/**
 * The prayer times to show: for each of the [days], the time of each prayer, and which prayers
 * remind ([switchList]). Null leaves that part as it is on the device.
 */
data class WKPrayerInfo(
    val days: List<Day>?,
    val switchList: List<WKPrayerSwitch>?,
) {
    /** The prayers of the day that starts at [timestampSeconds]. */
    data class Day(val timestampSeconds: Long, val items: List<WKPrayerItem>?)
}

/** The screen lock: on when [isEnabled], with the digits of the [password], from [start] to [end] (minutes of the day). */
data class WKScreenLock @JvmOverloads constructor(
    val isEnabled: Boolean,
    val password: String,
    val start: Int = 0,
    val end: Int = 0,
)

/** Health guidance made by the AI for the day [date]: the text, what to do, and the disclaimer. */
data class WKAIHealthGuidance(
    val date: Long,
    val mainText: String,
    val actionItems: List<String>,
    val disclaimer: String,
)

/** The days a thing repeats on: one bit per weekday, bit 0 Monday to bit 6 Sunday. */
@IntDef(flag = true, value = [1, 2, 4, 8, 16, 32, 64])
@Retention(AnnotationRetention.SOURCE)
annotation class WKRepeat
