/*
 * Sends a wall-clock time to the device through the connector's settings feature. An
 * epoch-millisecond value is first broken into calendar fields, either in the default time zone or
 * at a given fixed offset.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import io.reactivex.rxjava3.core.Completable
import java.util.Calendar
import java.util.TimeZone

class TimeAbilityAdapter(
    private val connector: FcConnector
) : WKTimeAbility {

    override fun setTime(timeMillis: Long): Completable {
        return Calendar.getInstance().apply {
            this.timeInMillis = timeMillis
        }.setDeviceTime()
    }

    override fun setTime(timeMillis: Long, offsetMillis: Int): Completable {
        return Calendar.getInstance().apply {
            this.timeInMillis = timeMillis
            // The GMT zone with its raw offset replaced gives fields at that fixed offset. For
            // example, timeMillis 0 with offsetMillis 3600000 yields 1970-01-01 01:00:00.
            this.timeZone = TimeZone.getTimeZone("GMT").apply { this.rawOffset = offsetMillis }
        }.setDeviceTime()
    }

    private fun Calendar.setDeviceTime(): Completable {
        // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
        return connector.settingsFeature().setTime(
            get(Calendar.YEAR),
            get(Calendar.MONTH),
            get(Calendar.DAY_OF_MONTH),
            get(Calendar.HOUR_OF_DAY),
            get(Calendar.MINUTE),
            get(Calendar.SECOND)
        )
    }

    override fun applySystemTime(): Completable {
        return setTime(System.currentTimeMillis())
    }

}
