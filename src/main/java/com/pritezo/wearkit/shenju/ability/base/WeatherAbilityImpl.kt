/*
 * Converts app-side weather models into the watch SDK's WmWeather structures and pushes them to
 * the watch in two steps: a payload for today and its hours, then a multi-day forecast. setWeather
 * builds both payloads through buildTodayWeather and buildWeekWeather, which pass every condition
 * through mapConditionCode. It then chains the two SDK pushes so the forecast is sent only after
 * the today push succeeds. All temperatures are declared as Celsius, and the two nested consumers
 * turn a false push result into WKOperationException, which fails the returned Completable.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.apps.TodayWeather
import com.base.sdk.entity.apps.WmLocation
import com.base.sdk.entity.apps.WmWeather
import com.base.sdk.entity.apps.WmWeatherForecast
import com.base.sdk.entity.common.WmWeek
import com.base.sdk.entity.settings.WmUnitInfo
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.weather.WKWeatherDay
import com.pritezo.wearkit.apis.model.weather.WKWeatherHour
import com.pritezo.wearkit.apis.model.weather.WKWeatherToday
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Calendar

class WeatherAbilityImpl(private val rawSDK: SJUniWatch) : WKWeatherAbility {

    override val compat: WKWeatherAbility.Compat = object : WKWeatherAbility.Compat {
        override fun isSupport(): Boolean {
            // Any positive support state counts as supported; zero or a negative value reports
            // weather as absent.
            return rawSDK.functionSupportState.supportWeatherState > 0
        }
    }

    override fun setWeather(
        city: String,
        today: WKWeatherToday,
        days: List<WKWeatherDay>?,
        hours: List<WKWeatherHour>?
    ): Completable {
        // Both payloads are built when setWeather is called, not on subscription, so resubscribing
        // to the result resends the same snapshot.
        val wmWeatherToday = buildTodayWeather(city, today, hours)
        val wmWeatherDays = buildWeekWeather(city, days)
        // doOnSuccess throws on a false result, turning the Single into an error, and
        // ignoreElement drops the Boolean. andThen subscribes the forecast push only after the
        // today push completes, so a rejected today push means no forecast is sent.
        return rawSDK.wmApps.appWeather
            .pushTodayWeather(wmWeatherToday, WmUnitInfo.TemperatureUnit.CELSIUS)
            .doOnSuccess(TodayPushResultConsumer.instance)
            .ignoreElement()
            .andThen(
                rawSDK.wmApps.appWeather
                    .pushSevenDaysWeather(wmWeatherDays, WmUnitInfo.TemperatureUnit.CELSIUS)
                    .doOnSuccess(SevenDaysPushResultConsumer.instance)
                    .ignoreElement()
            )
    }

    private fun buildWeekWeather(city: String, days: List<WKWeatherDay>?): WmWeather {
        val forecasts = ArrayList<WmWeatherForecast>()
        val location = WmLocation("", city, "", .0, .0)
        // A null or empty list still yields a WmWeather, just with no forecasts, so the forecast
        // push still happens with an empty list.
        if (days != null && days.isNotEmpty()) {
            for (day in days) {
                if (day == null) continue
                val time = Calendar.getInstance().apply {
                    // Seconds are scaled to milliseconds, and the Calendar uses the default time
                    // zone, which decides the weekday of a timestamp near midnight.
                    timeInMillis = day.timestampSeconds * 1000L
                }
                val week = time[Calendar.DAY_OF_WEEK] // 1~7 在 7个 enum 0~6 的索引
                // For example, a timestamp falling on a Sunday gives DAY_OF_WEEK 1 and so
                // WmWeek.values()[0].
                forecasts.add(
                    WmWeatherForecast(
                        day.tempMin,
                        day.tempMax,
                        .0f,
                        WmUnitInfo.TemperatureUnit.CELSIUS,
                        .0f,
                        .0f,
                        0,
                        0,
                        -1,
                        mapConditionCode(day.code, day.type, false),
                        0,
                        "",
                        "",
                        day.timestampSeconds,
                        WmWeek.values()[week - 1]
                    )
                )
            }
        }

        return WmWeather(System.currentTimeMillis(), location, forecasts, ArrayList())
    }

    private fun buildTodayWeather(
        city: String,
        today: WKWeatherToday,
        hourly: List<WKWeatherHour>?
    ): WmWeather {
        val todayWeather = ArrayList<TodayWeather>()
        val location = WmLocation(city, "", city, 0.0, .0)
        // This one Calendar is shared with the hourly loop, which overwrites its time before each
        // HOUR_OF_DAY read.
        val time = Calendar.getInstance()
        time.timeInMillis = today.timestampSeconds * 1000L
        todayWeather.add(
            TodayWeather(
                today.tempCurrent,
                WmUnitInfo.TemperatureUnit.CELSIUS,
                today.humidity,
                today.ultraviolet,
                0,
                mapConditionCode(today.code, today.type, false),
                "",
                today.timestampSeconds,
                time[Calendar.HOUR_OF_DAY]
            )
        )
        if (!hourly.isNullOrEmpty()) {
            for ((i, hour) in hourly.withIndex()) {
                time.timeInMillis = hour.timestampSeconds * 1000L
                val item = TodayWeather(
                    hour.tempCurrent,
                    WmUnitInfo.TemperatureUnit.CELSIUS,
                    0,
                    hour.ultraviolet,
                    -1,
                    mapConditionCode(hour.code, hour.type, false),
                    "",
                    hour.timestampSeconds,
                    time[Calendar.HOUR_OF_DAY]
                )
                // The final hourly entry is built but not added: with three hours, the list sent
                // holds today's entry plus the first two hours.
                if (i != hourly.size - 1) {
                    todayWeather.add(item)
                }
            }
        }
        // Hourly entries travel in the last list argument and the forecast list is left empty, the
        // reverse of the week payload.
        return WmWeather(
            today.timestampSeconds,
            location,
            ArrayList(),
            todayWeather
        )
    }

    /**
     * Returns the watch icon code: [apiCode] itself when it is at most 47,
     * otherwise one mapped from [code], or -1 when [code] is unknown.
     */
    private fun mapConditionCode(code: Int, apiCode: Int?, isDay: Boolean): Int {
        // A null apiCode falls through to the table, as does any value above 47.
        if (apiCode != null && apiCode <= 47) {
            return apiCode
        }
        return when (code) {
            // Every call in this class passes isDay as false, so codes 0 and 1 always resolve to
            // their second branch.
            0 -> if (isDay) 31 else 32
            1 -> if (isDay) 27 else 28
            2 -> 26
            3 -> 12
            4 -> 40
            5 -> 11
            6 -> 16
            7 -> 42
            8 -> 14
            9 -> 21
            10 -> 19
            11 -> 22
            12 -> 24
            13 -> 17
            14 -> 10
            15 -> 4
            else -> -1
        }
    }

    /**
     * Throwing from accept inside doOnSuccess makes the Single signal that exception as its error;
     * the instance holds no state, so one instance serves every call.
     */
    private class TodayPushResultConsumer : Consumer<Boolean> {

        companion object {

            val instance = TodayPushResultConsumer()
        }

        fun check(result: Boolean) {
            if (!result) throw WKOperationException()
        }

        override fun accept(t: Boolean) {
            check(t)
        }
    }

    /**
     * Same check as the today consumer, applied to the forecast push result.
     */
    private class SevenDaysPushResultConsumer : Consumer<Boolean> {

        companion object {

            val instance = SevenDaysPushResultConsumer()
        }

        fun check(result: Boolean) {
            if (!result) throw WKOperationException()
        }

        override fun accept(t: Boolean) {
            check(t)
        }
    }
}
