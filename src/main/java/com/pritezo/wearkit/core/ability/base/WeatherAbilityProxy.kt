/*
 * Hands weather updates to the weather ability of the delegate held in ProxyWearKit's
 * proxySubject, looking it up on each call.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.model.weather.WKWeatherDay
import com.pritezo.wearkit.apis.model.weather.WKWeatherHour
import com.pritezo.wearkit.apis.model.weather.WKWeatherToday
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable

internal class WeatherAbilityProxy(private val kitManager: ProxyWearKit) :
    WKWeatherAbility {

    override val compat: WKWeatherAbility.Compat
        get() = kitManager.proxySubject.value!!.weatherAbility.compat

    override fun setWeather(
        city: String,
        today: WKWeatherToday,
        week: List<WKWeatherDay>?,
        hourly: List<WKWeatherHour>?,
    ): Completable {
        // The week and hourly lists may be null and are forwarded unchanged; the lookup throws if
        // no delegate is set yet.
        return kitManager.proxySubject.value!!.weatherAbility.setWeather(city, today, week, hourly)
    }

}
