package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.FloatMaxMinAvg
import com.pritezo.wearkit.base.model.data.HeartRateDuration
import com.pritezo.wearkit.base.model.data.ITimestampSeconds
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg
import com.pritezo.wearkit.base.model.data.SportType

/**
 * A sport of [sportType] from [timestampSeconds] to [endTimestampSeconds]: [duration] seconds,
 * meters, kcal, steps, the time in each heart rate zone and the heart rate, cadence, pace and
 * speed. The details ([items], [hrItems]) are kept in a file beside the stored record; [laps] are
 * the kit's own lap data and [extraJson] the sport's own values (a JSON object).
 */
class WKSportRecord(
    startTimeSeconds: Long,
    @SportType type: Int,
    endTimeSeconds: Long,
    val duration: Int,
    val distance: Double,
    val calories: Double,
    val steps: Int,
    hrDuration: HeartRateDuration,
    hr: IntMaxMinAvg,
    val cadence: IntMaxMinAvg,
    val pace: IntMaxMinAvg,
    val speed: FloatMaxMinAvg,
    details: List<WKSportItem>?,
    hrItems: List<WKSportHeartRateItem>? = null,
    rawLaps: List<Any>? = null,
    rawExtra: String? = null,
) : ITimestampSeconds {
    override val timestampSeconds: Long = startTimeSeconds
    val sportType: Int = type
    val endTimestampSeconds: Long = endTimeSeconds
    val heartRateDuration: HeartRateDuration = hrDuration
    val heartRate: IntMaxMinAvg = hr
    var items: List<WKSportItem>? = details
    var hrItems: List<WKSportHeartRateItem>? = hrItems
    val laps: List<Any>? = rawLaps
    val extraJson: String? = rawExtra

    override fun toString(): String =
        "WKSportRecord(timestampSeconds=$timestampSeconds, sportType=$sportType, endTimestampSeconds=$endTimestampSeconds, duration=$duration, distance=$distance, calories=$calories, steps=$steps)"
}
