/*
 * Implements WKMuslimAbility for a device without these features. UnsupportedMuslimCompat answers
 * false to all three support checks, and each request or setter fails with WKUnsupportedException.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.special.WKHijriDate
import com.pritezo.wearkit.apis.model.special.WKHijriHoliday
import com.pritezo.wearkit.apis.model.special.WKPrayerInfo
import com.pritezo.wearkit.apis.model.special.WKPrayerSwitch
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class UnsupportedMuslimAbility : WKMuslimAbility {

    override val compat: WKMuslimAbility.Compat = UnsupportedMuslimCompat()

    override fun requestPrayerSwitch(): Single<List<WKPrayerSwitch>> {
        // Fails at once instead of returning an empty list.
        return Single.error(WKUnsupportedException())
    }

    override fun observePrayerSwitch(): Observable<List<WKPrayerSwitch>> {
        // Terminates immediately with the error, so subscribers get no prayer-switch updates.
        return Observable.error(WKUnsupportedException())
    }

    override fun observeMuslimMessage(): Observable<Int> {
        // Unlike the other streams, this one neither emits nor errors nor completes, so it stays
        // silent while subscribed.
        return Observable.never()
    }

    override fun setPrayer(info: WKPrayerInfo): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun setHijri(current: WKHijriDate, list: List<WKHijriHoliday>?): Completable {
        // The date and holiday list, including a null list, are ignored.
        return Completable.error(WKUnsupportedException())
    }

    override fun setQibla(degrees: Int, minutes: Int): Completable {
        // The degrees and minutes are not checked; any values fail the same way.
        return Completable.error(WKUnsupportedException())
    }
}
