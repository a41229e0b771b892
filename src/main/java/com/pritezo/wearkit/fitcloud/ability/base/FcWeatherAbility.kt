/*
 * Converts one weather snapshot (today, optional daily forecasts and optional hourly entries) into
 * FitCloud SDK weather objects and sends them in a single settingsFeature().setWeather call, whose
 * Completable is returned unchanged. Every weather code goes through mapWeatherCode, which reads
 * the device's weatherTypeConfig on each call and picks one of two lookup tables. compat reports
 * support from the WEATHER feature flag in the connected device's info. The caller's type field is
 * passed as the secondary code to both tables.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherHour
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.model.weather.WKWeatherDay
import com.pritezo.wearkit.apis.model.weather.WKWeatherHour
import com.pritezo.wearkit.apis.model.weather.WKWeatherToday

import io.reactivex.rxjava3.core.Completable
import java.util.Calendar

/**
 * 天气设置能力：将天气数据转换为 FitCloud SDK 的天气数据后下发
 */
class FcWeatherAbility(private val connector: FcConnector) : WKWeatherAbility {

    /**
     * WEATHER_TYPE_CONFIG_VALUE is compared for exact equality in mapWeatherCode, so any other
     * config value selects the modern table.
     */
    companion object {
        // 设备使用按二级代码映射的天气类型配置值
        private const val WEATHER_TYPE_CONFIG_VALUE = 1
    }

    override val compat: WKWeatherAbility.Compat = object : WKWeatherAbility.Compat {
        override fun isSupport(): Boolean {
            // Device info is read on each call rather than cached, so the answer follows whatever
            // device info the connector currently holds.
            return connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.WEATHER)
        }
    }

    /**
     * 天气映射总控：按设备的天气类型配置选择映射表
     */
    private fun mapWeatherCode(code: Int, subCode: Int?): Int {
        // The config is read again for every code, so one setWeather call queries it once for
        // today and once per forecast and hour entry.
        return if (connector.configFeature().weatherTypeConfig == WEATHER_TYPE_CONFIG_VALUE) {
            mapWeatherCodeLegacy(code, subCode)
        } else {
            mapWeatherCodeModern(code, subCode)
        }
    }


    /**
     * 按一级代码映射为手表天气 ID，部分一级代码再参考二级代码
     *
     * @param code 一级代码
     * @param subCode 二级代码
     */
    private fun mapWeatherCodeModern(code: Int, subCode: Int?): Int {
        // Most codes map directly, but codes 1 and 5 also check subCode: code 1 with subCode 27
        // gives 14, and code 1 with any other subCode, including null, gives 2. Any code outside 0
        // to 15 gives 0.
        return when (code) {
            0 -> 1

            1 -> when (subCode) {
                27, 29 -> 14
                else -> 2
            }

            2 -> 3
            3 -> 6
            4 -> 7
            // Code 5 with subCode 45 gives 16; with any other subCode it gives 4.
            5 -> when (subCode) {
                45 -> 16
                else -> 4
            }

            6, 8 -> 9

            7 -> 10
            9,11->12
            10->11
            12-> 13
            13,15 -> 5
            14->8
            else -> 0
        }
    }

     /**
     * 按二级代码映射为手表天气 ID，无法识别时返回 255
     */
    private fun mapWeatherCodeLegacy(code: Int, subCode: Int?): Int {
        // This table ignores code and switches only on subCode, so code 3 with subCode 23 gives 5.
        // A null or unlisted subCode gives 255, not the 0 that the modern table uses as its
        // fallback.
        return when (subCode) {
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            23 -> 5
            24 -> 6
            4 -> 7
            11 -> 8
            47 -> 9
            45 -> 10
            37 -> 11
            38 -> 12
            39 -> 13
            5 -> 14
            7 -> 15
            18 -> 16
            17 -> 17
            6 -> 18
            35 -> 19
           25 -> 20
            8 -> 21
            9 -> 22
            10 -> 23
            12 -> 24
            13 -> 25
            14 -> 26
            15 -> 27
            16 -> 28
            46 -> 29
            41 -> 30
            42 -> 31
            43 -> 32
            19 -> 33
            20 -> 34
            21 -> 35
            22 -> 36
            26 -> 37
            30 -> 38
            40 -> 39
            31 -> 40
            33 -> 41
            29 -> 42
            27 -> 43
            32 -> 44
            36 -> 45
            28 -> 46
            34 -> 47

            else -> 255
        }
    }

    override fun setWeather(
        city: String,
        today: WKWeatherToday,
        forecasts: List<WKWeatherDay>?,
        hours: List<WKWeatherHour>?
    ): Completable {
        val settingsFeature = connector.settingsFeature()

        // Timestamps are multiplied by 1000 to turn seconds into milliseconds. Visibility is
        // scaled by 1000 and truncated, so 2.5 becomes 2500. Sunrise becomes minutes since
        // midnight in the default time zone, so 06:30 local time gives 390.
        return settingsFeature.setWeather(
            city = city,
            updateTimestamp = today.timestampSeconds * 1000,
            weatherToday = FcWeatherToday(
                tempMin = today.tempMin,
                tempMax = today.tempMax,
                weatherCode = mapWeatherCode(today.code,today.type),//天气映射
                temperature = today.tempCurrent,
                pressureKpa = today.pressure,
                windForce = today.windScale,
                // sunrise is in epoch seconds, 0 when not given; sunriseMinute is the minute of the day.
                sunriseMinute = if (today.sunrise > 0) Calendar.getInstance().apply { timeInMillis = today.sunrise * 1000 }
                    .let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) } else 0,
                ultraviolet = today.ultraviolet,
                visibilityMeters = (today.visibility * 1000f).toInt(),
                airQuality = today.airQuality,
                humidity = today.humidity
            ),
            weatherForecasts = forecasts?.mapNotNull { item ->
                item?.let {
                    // mapNotNull drops null forecast items, and a null forecasts list is passed on
                    // as null rather than as an empty list.
                    FcWeatherForecast(
                        lowTemperature = it.tempMin,
                        highTemperature = it.tempMax,
                        weatherCode = mapWeatherCode(it.code,it.type) //天气映射
                    )
                }
            },
            weatherHours = hours?.mapNotNull { item ->
                item?.let {
                    // Null hour items are skipped in the same way. Each hour keeps its own
                    // timestamp, converted to milliseconds.
                    FcWeatherHour(
                        timestamp = it.timestampSeconds * 1000,
                        weatherCode = mapWeatherCode(it.code,it.type), //天气映射
                        temperature = it.tempCurrent,
                        windForce = it.windScale,
                        ultraviolet = it.ultraviolet,
                        visibilityMeters = (it.visibility * 1000f).toInt(),
                        humidity = it.humidity
                    )
                }
            }
        )
    }

}
