/*
 * Sends prayer settings, the current Hijri date with its holidays and the Qibla direction to the
 * device, and reads the prayer switches once or keeps observing them, while compat tells which of
 * the three features the device has.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKHijriDate
import com.pritezo.wearkit.apis.model.special.WKHijriHoliday
import com.pritezo.wearkit.apis.model.special.WKPrayerInfo
import com.pritezo.wearkit.apis.model.special.WKPrayerSwitch
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** Prayer times, the Hijri calendar and the Qibla direction. */
interface WKMuslimAbility {

    val compat: Compat

    interface Compat {
        fun isSupportPrayer(): Boolean
        fun isSupportHijri(): Boolean
        fun isSupportQibla(): Boolean
    }

    fun observeMuslimMessage(): Observable<Int>
    fun requestPrayerSwitch(): Single<List<WKPrayerSwitch>>
    /**
     * Keeps emitting the switch list over time, whereas requestPrayerSwitch yields it a single
     * time.
     */
    fun observePrayerSwitch(): Observable<List<WKPrayerSwitch>>
    fun setPrayer(info: WKPrayerInfo): Completable
    fun setHijri(current: WKHijriDate, holidays: List<WKHijriHoliday>?): Completable

    /** Sets the Qibla direction as [degrees] and [minutes]. */
    fun setQibla(degrees: Int, minutes: Int): Completable
}
