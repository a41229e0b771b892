/*
 * Sends one city's weather to the device: today's conditions plus daily and hourly forecasts,
 * either of which may be null, and compat tells whether the device accepts it.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.weather.WKWeatherDay
import com.pritezo.wearkit.apis.model.weather.WKWeatherHour
import com.pritezo.wearkit.apis.model.weather.WKWeatherToday
import io.reactivex.rxjava3.core.Completable

interface WKWeatherAbility {

    val compat: Compat

    interface Compat {
        fun isSupport(): Boolean
    }

    fun setWeather(city: String, today: WKWeatherToday, week: List<WKWeatherDay>?, hourly: List<WKWeatherHour>?): Completable
}
