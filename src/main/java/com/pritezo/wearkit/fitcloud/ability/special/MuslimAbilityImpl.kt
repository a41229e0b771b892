/*
 * Exposes the device's muslim features on top of the FcSDK connector. Support checks read device
 * feature flags, the observers listen to the connector's message stream, and the setters push
 * qibla, Hijri and prayer data through the settings feature. Prayer types are turned into integer
 * indices and back by the two private extensions, so reading and writing switches use the same
 * numbering. The qibla and Hijri setters run their support check when subscribed to, not when
 * called.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPrayerType
import com.pritezo.fitcloud.sdk.v2.model.special.FcHijriHolidayInfo
import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.special.WKHijriDate
import com.pritezo.wearkit.apis.model.special.WKHijriHoliday
import com.pritezo.wearkit.apis.model.special.WKPrayerInfo
import com.pritezo.wearkit.apis.model.special.WKPrayerSwitch
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import kotlin.math.abs

class MuslimAbilityImpl constructor(
    rawSDK: FcSDK,
) : WKMuslimAbility {

    private val connector = rawSDK.connector
    private val application: Application = rawSDK.application

    override val compat: WKMuslimAbility.Compat = object : WKMuslimAbility.Compat {
        // 563: prayer time function, 550: qibla function
        override fun isSupportPrayer(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.MUSLIM_WORSHIP_SUPPORT_FROM_APP)
        override fun isSupportQibla(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.MUSLIM_WORSHIP)
        // Hijri has no feature check of its own and reports the same result as the qibla check.
        override fun isSupportHijri(): Boolean = isSupportQibla()
    }

    /**
     * Either fine or coarse location permission is enough to return true.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Gives the integer index used by WKPrayerSwitch. TYPE_TOTAL becomes -1, and the indices skip
     * 1 and 4.
     */
    private fun FcPrayerType.toIndex(): Int = when (this) {
        FcPrayerType.TYPE_TOTAL -> -1
        FcPrayerType.TYPE_FAJR -> 0
        FcPrayerType.TYPE_DHUHR -> 2
        FcPrayerType.TYPE_ASR -> 3
        FcPrayerType.TYPE_MAGHRIB -> 5
        FcPrayerType.TYPE_ISHA -> 6
    }

    /**
     * Reverses toIndex for the six indices it produces. Any other value, such as 1 or 4, falls
     * back to TYPE_FAJR.
     */
    private fun Int.toPrayerType(): FcPrayerType = when (this) {
        -1 -> FcPrayerType.TYPE_TOTAL
        0 -> FcPrayerType.TYPE_FAJR
        2 -> FcPrayerType.TYPE_DHUHR
        3 -> FcPrayerType.TYPE_ASR
        5 -> FcPrayerType.TYPE_MAGHRIB
        6 -> FcPrayerType.TYPE_ISHA
        else -> FcPrayerType.TYPE_FAJR
    }

    /**
     * Emits 1 for each Hijri calendar message and 2 for each qibla message. The filter drops every
     * other type before it reaches the mapper, which throws on anything else.
     */
    override fun observeMuslimMessage(): Observable<Int> {
        return connector.messageFeature().observerMessage()
            .filter(QiblaHijriMessageFilter)
            .map(MessageTypeMapper)
    }

    /**
     * Each prayer-switch change message triggers a fresh read of the switches. switchMap drops a
     * read still in flight when a newer message arrives, so only the latest result is emitted.
     */
    override fun observePrayerSwitch(): Observable<List<WKPrayerSwitch>> {
        return connector.messageFeature().observerMessage()
            .filter(PrayerSwitchMessageFilter)
            .switchMap { requestPrayerSwitch().toObservable() }
    }

    /**
     * Each entry of the device's type-to-enabled map becomes one WKPrayerSwitch, with its type
     * turned into an index.
     */
    override fun requestPrayerSwitch(): Single<List<WKPrayerSwitch>> {
        return connector.settingsFeature().getPrayerSwitch()
            .map { data ->
                data.map { entry -> WKPrayerSwitch(entry.value, entry.key.toIndex()) }
            }
    }

    /**
     * defer runs the support check and the permission check on each subscription.
     */
    override fun setQibla(degrees: Int, minutes: Int): Completable = Completable.defer {
        if (compat.isSupportQibla()) {
            // The location flag depends on the permission only when both degrees and minutes are
            // zero. Any other input sends 1.
            val hasLocation = if (degrees == 0 && minutes == 0) {
                hasLocationPermission()
            } else {
                true
            }
            // The sign of degrees goes in its own flag, followed by the magnitude. For example,
            // degrees -45 and minutes 30 send (1, 1, 45, 30). Degrees 0 and minutes 0 without
            // permission send (0, 0, 0, 0).
            connector.settingsFeature().sendQiblaData(
                if (hasLocation) 1 else 0,
                if (degrees < 0) 1 else 0,
                abs(degrees),
                minutes,
            )
        } else {
            // Unsupported devices get a failed Completable with WKUnsupportedException rather than
            // a thrown exception.
            Completable.error(WKUnsupportedException())
        }
    }

    override fun setHijri(current: WKHijriDate, list: List<WKHijriHoliday>?): Completable = Completable.defer {
        if (compat.isSupportHijri()) {
            // A null holiday list is sent as an empty list. Each holiday keeps its Hijri date
            // parts, Gregorian date and duration.
            connector.settingsFeature().sendHijriData(
                Triple(current.year, current.month, current.day),
                list?.map { holiday ->
                    FcHijriHolidayInfo(
                        holiday.name,
                        "",
                        holiday.hijriDate.year,
                        holiday.hijriDate.month,
                        holiday.hijriDate.day,
                        "",
                        holiday.gregorianDate,
                        holiday.durationDays,
                    )
                } ?: emptyList()
            )
        } else {
            Completable.error(WKUnsupportedException())
        }
    }

    override fun setPrayer(info: WKPrayerInfo): Completable {
        // A null days list skips sending prayer times, so the result depends only on the switch
        // step.
        val prayerCompletable = if (info.days == null) {
            Completable.complete()
        } else {
            // The first day's timestamp is taken in seconds and converted to milliseconds. For
            // example, 1000 seconds becomes 1000000. An empty days list gives 0.
            val startTimestamp = info.days?.firstOrNull()?.timestampSeconds ?: 0L
            // Each day becomes the list of its item times. A day with null items is sent as an
            // empty list, so the number of days is unchanged.
            connector.settingsFeature().setPrayerTimes(
                info.days?.map { day ->
                    day.items?.map { it.time } ?: emptyList()
                } ?: emptyList(),
                startTimestamp * 1000
            )
        }
        // Switches are skipped only when switchList is null. An empty list still sends an empty
        // map.
        val switchCompletable = if (info.switchList == null) {
            Completable.complete()
        } else {
            connector.settingsFeature().setPrayerSwitch(
                HashMap<FcPrayerType, Boolean>().apply {
                    // A repeated type overwrites the earlier entry, so the last one wins. Indices
                    // that toIndex never produces are stored under TYPE_FAJR.
                    info.switchList?.forEach {
                        put(it.type.toPrayerType(), it.isEnabled)
                    }
                }
            )
        }
        // andThen sends the switches only after the prayer times complete, and not at all if that
        // step fails. Both Completables are built when setPrayer is called, not on subscription.
        return prayerCompletable.andThen(switchCompletable)
    }
}
