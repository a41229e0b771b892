/*
 * Turns raw device packets into WKActivityItem values. Packets with cmd 5 and key 64 are parsed as
 * _ActivityCurrent and stamped with the start of the current local day.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.pb._ActivityCurrent
import io.reactivex.rxjava3.core.Observable
import java.util.Calendar
import timber.log.Timber

internal fun observeActivityItems(connector: PbConnector): Observable<WKActivityItem> {
    return connector.packetSubject
        .filter { it.cmd == 5.toByte() && it.key == 64.toByte() }
        .concatMap {
            try {
                val current = _ActivityCurrent.parseFrom(it.data)
                Observable.just(current.buildActivityItem())
            } catch (e: Exception) {
                Timber.w(e)
                Observable.empty()
            }
        }
}

private fun _ActivityCurrent.buildActivityItem(): WKActivityItem {
    val date = getTodayStartSeconds()

    val steps = this.steps
    val caloriesCal = calories / 1000.0
    val distanceKm = distance.toDouble()
    // Duration fields are multiplied by 60 for the second-based item fields, so 25 becomes 1500.
    // Calories are divided by 1000.0, and distance passes through unchanged.
    val durationSeconds = duration * 60
    val amount = number
    val sportDurationSeconds = sportDuration * 60

    return WKActivityItem(
        date,

        steps, // step
        distanceKm,
        caloriesCal,
        durationSeconds, // second
        amount,

        sportDurationSeconds, // second
    )
}

private fun getTodayStartSeconds(): Long {
    // Uses the default time zone, so at 15:42 local time the result is that day's 00:00:00 in
    // epoch seconds.
    val calendar = Calendar.getInstance()
    calendar[Calendar.HOUR_OF_DAY] = 0 //时
    calendar[Calendar.MINUTE] = 0 //分
    calendar[Calendar.SECOND] = 0 //秒
    calendar[Calendar.MILLISECOND] = 0 //毫秒
    return calendar.timeInMillis / 1000
}
