package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * 天气预报信息
 * @param[lowTemperature] 最低温度
 * @param[highTemperature] 最高温度
 * @param[weatherCode] 见 [FcWeatherCode]
 */
data class FcWeatherForecast(
    val lowTemperature: Int,
    val highTemperature: Int,
    @FcWeatherCode
    val weatherCode: Int
)
