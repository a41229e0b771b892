/*
 * Routes prayer, Qibla, Hijri calendar and Muslim message calls to the muslimAbility of the kit in
 * proxySubject. One-shot calls bind to the kit present when they are invoked. The two observe
 * methods instead switchMap over proxySubject: each newly emitted kit disposes the previous kit's
 * stream and subscribes to the new one's. Their subscribers therefore see only the latest kit's
 * events.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.model.special.WKHijriDate
import com.pritezo.wearkit.apis.model.special.WKHijriHoliday
import com.pritezo.wearkit.apis.model.special.WKPrayerInfo
import com.pritezo.wearkit.apis.model.special.WKPrayerSwitch
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

/**
 * Resolves the kit in proxySubject on each call; throws NullPointerException when proxySubject
 * holds no value, except in observeMuslimMessage and observePrayerSwitch.
 */
internal class MuslimAbilityProxy(private val kitManager: ProxyWearKit) : WKMuslimAbility {

    override val compat: WKMuslimAbility.Compat
        get() = kitManager.proxySubject.value!!.muslimAbility.compat

    /**
     * Until proxySubject emits a kit, this stream emits nothing rather than failing.
     */
    override fun observeMuslimMessage(): Observable<Int> {
        return kitManager.proxySubject.switchMap(MuslimMessageMapper)
    }

    override fun requestPrayerSwitch(): Single<List<WKPrayerSwitch>> {
        return kitManager.proxySubject.value!!.muslimAbility.requestPrayerSwitch()
    }

    /**
     * Like observeMuslimMessage, this stream follows kit changes.
     */
    override fun observePrayerSwitch(): Observable<List<WKPrayerSwitch>> {
        return kitManager.proxySubject.switchMap { it.muslimAbility.observePrayerSwitch() }
    }

    /**
     * degrees and minutes are passed on as separate integers with no range check here.
     */
    override fun setQibla(degrees: Int, minutes: Int): Completable {
        return kitManager.proxySubject.value!!.muslimAbility.setQibla(degrees, minutes)
    }

    override fun setPrayer(info: WKPrayerInfo): Completable {
        return kitManager.proxySubject.value!!.muslimAbility.setPrayer(info)
    }

    override fun setHijri(
        current: WKHijriDate,
        holidays: List<WKHijriHoliday>?
    ): Completable {
        return kitManager.proxySubject.value!!.muslimAbility.setHijri(current, holidays)
    }

    /**
     * A stateless singleton Function doing the same job as the lambda in observePrayerSwitch: it
     * maps each kit to that kit's Muslim message stream.
     */
    private object MuslimMessageMapper :
        Function<WKWearKit, ObservableSource<Int>> {
        override fun apply(kit: WKWearKit): ObservableSource<Int> {
            return kit.muslimAbility.observeMuslimMessage()
        }
    }
}
