package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/** A piece of a sport: [duration] seconds from [timestampSeconds], meters, kcal and steps. */
@Keep
data class WKSportItem(
    override val timestampSeconds: Long,
    val duration: Int,
    val distance: Double,
    val calories: Double,
    val steps: Int,
) : ITimestampSeconds

/** The heart rate [hr] over [duration] seconds from [timestampSeconds] during a sport. */
@Keep
data class WKSportHeartRateItem(
    override val timestampSeconds: Long,
    val duration: Int,
    val hr: Int,
) : ITimestampSeconds

/** A sport without its details, as the record list shows it. */
@Keep
data class WKSportSummary(
    override val timestampSeconds: Long,
    val sportType: Int,
    val endTimestampSeconds: Long,
    val duration: Int,
    val distance: Double,
    val calories: Double,
    val steps: Int,
) : ITimestampSeconds

/** Whether a sport runs on the device. */
enum class WKSportState {
    RESUMED,
    PAUSED,
    STOPPED,
}
