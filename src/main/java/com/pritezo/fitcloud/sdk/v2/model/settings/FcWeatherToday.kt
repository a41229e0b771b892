package com.pritezo.fitcloud.sdk.v2.model.settings

/** Today's weather: temperatures in degrees Celsius, pressure in kPa, visibility in meters. */
data class FcWeatherToday(
    val tempMin: Int,
    val tempMax: Int,
    @FcWeatherCode
    val weatherCode: Int,
    val temperature: Int,
    val pressureKpa: Int = 0,
    val windForce: Int = 0,
    val sunriseMinute: Int = 0,
    val ultraviolet: Int = 0,
    val visibilityMeters: Int = 0,
    val airQuality: Int = 0,
    val humidity: Int = 0,
)

/** The weather kinds the watch shows. */
@Retention(AnnotationRetention.SOURCE)
annotation class FcWeatherCode {
    companion object {
        const val UNKNOWN = 0
        const val SUNNY = 1
        const val CLOUDY = 2
        const val OVERCAST = 3
        const val RAIN = 4
        const val THUNDERSTORM = 5
        const val SNOW = 6
        const val SLEET = 7
        const val FOG = 8
        const val HAZE = 9
        const val SAND = 10
        const val WINDY = 11
        /** The highest kind every watch knows; newer ones fall back below it. */
        const val BASE_MAX = 11
    }
}
