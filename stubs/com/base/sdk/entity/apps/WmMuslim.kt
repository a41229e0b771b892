// Stand-in for the glasses/watch vendor SDK's Muslim app entities (com.base.sdk.entity.apps), not
// served: plain data.
package com.base.sdk.entity.apps

/** A prayer's reminder: [id] 0 Fajr, 1 Sunrise, 2 Dhuhr, 3 Asr, 5 Maghrib, 6 Isha. */
data class PrayRemind(val id: Int, val open: Boolean)

/** A weekday's repeat: [day] 0 Sunday to 6 Saturday. */
data class RepeatRule(val day: Int, val repeat: Boolean)

/** How often the rosary reminder sounds, in minutes. */
enum class RosaryFrequency(val time: Int) {
    Frequency30(30), Frequency60(60), Frequency120(120), Frequency180(180)
}

/** One of the names of Allah, [collect] 1 when the user keeps it. */
data class WmAllah(val index: Int, val collect: Int)

data class WmAllahCollect(val version: Int, val allahList: List<WmAllah>)

data class WmPrayReminder(val version: Int, val switch: Int, val prayReminds: List<PrayRemind>)

data class WmRosaryReminder(
    val version: Int,
    val switch: Int,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val frequency: RosaryFrequency,
    val repeatRules: List<RepeatRule>
)

/**
 * [timeCalculateType] is the index of the calculation method (Muslim World League, Egyptian,
 * Karachi, Umm al-Qura, Dubai, Moon Sighting Committee, North America, Kuwait, Qatar, Singapore);
 * [juristicMethodType] 0 Shafi, 1 Hanafi.
 */
data class WmMuslimCalculateType(val timeCalculateType: Int, val juristicMethodType: Int)

/** Where and on which day ([timeMillis]) the prayer times are wanted. */
data class WmMuslimCalcParam(
    val latitude: Double,
    val longitude: Double,
    val timeMillis: Long,
    val calculateType: WmMuslimCalculateType
)

/** A prayer ([id] as in [PrayRemind]) and its time. */
data class WmMuslimPrayTime(val id: Int, val timeMillis: Long)
