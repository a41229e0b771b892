/*
 * Sets the watch clock from a timestamp and a zone offset. applySystemTime and the one-argument
 * setTime fill in the current time and the default zone's offset. The two-argument setTime builds
 * a WmDateTime through DateTimeFactory and sends it through the SDK. A false reply from the SDK
 * becomes a WKOperationException error through TimeSetChecker.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.settings.WmDateTime
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TimeAbilityImpl(private val rawSDK: SJUniWatch) : WKTimeAbility {

    companion object {
        private val timeFormatter = DateTimeFactory()
    }

    override fun applySystemTime(): Completable {
        return setTime(System.currentTimeMillis())
    }

    override fun setTime(timestamp: Long): Completable {
        // getOffset at the given instant includes any daylight saving in effect at that moment,
        // not just the zone's raw offset.
        return setTime(timestamp, TimeZone.getDefault().getOffset(timestamp))
    }

    override fun setTime(timeMillis: Long, timeZoneOffset: Int): Completable {
        return rawSDK.wmApps.appDateTime.setDateTime(timeFormatter.toDateTime(timeMillis, timeZoneOffset))
            .doOnSuccess(TimeSetChecker)
            .ignoreElement()
    }

    object TimeSetChecker : Consumer<Boolean> {
        override fun accept(t: Boolean) {
            if (!t) {
                throw WKOperationException()
            }
        }
    }

    class DateTimeFactory {

        fun toDateTime(timeMillis: Long, timeZoneOffset: Int): WmDateTime {
            val gmtTimeZone = formatGmtOffset(timeZoneOffset)
            // Formatters are built on each call, so the factory shared through the companion keeps
            // no SimpleDateFormat state between calls. Both formatters use the same GMT zone, so
            // date and day agree.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone(gmtTimeZone)
            val simpleDates = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            simpleDates.timeZone = TimeZone.getTimeZone(gmtTimeZone)
            return WmDateTime(
                timeZone = gmtTimeZone,
                timeUtSec = timeMillis,
                date = simpleDateFormat.format(timeMillis),
                day = simpleDates.format(timeMillis)
            )
        }

        /**
         * Creates a time zone ID from an offset.
         *
         * @param offset the offset in milliseconds for which the time zone ID should be created
         * @return the time zone ID as a `String` in the format `"GMT(+|-)HH:MM"`
         */
        private fun formatGmtOffset(offset: Int): String {
            // Converts a millisecond offset to text. For example, 19800000 gives 330 minutes,
            // hours 5 and minutes 30, which formats as "GMT+05:30"; -18000000 gives -300 minutes,
            // hours -5 and minutes 0, which formats as "GMT-05:00".
            val totalMinutes = offset / 60000
            val hours = totalMinutes / 60
            val minutes = Math.abs(totalMinutes % 60)
            return String.format(
                "GMT%s%02d:%02d",
                if (hours >= 0) "+" else "-",
                Math.abs(hours),
                minutes
            )
        }
    }
}
