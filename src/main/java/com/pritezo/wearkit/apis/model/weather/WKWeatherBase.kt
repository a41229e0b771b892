package com.pritezo.wearkit.apis.model.weather

/**
 * What a weather entry (today, a day, an hour) may carry. [code] is the weather by day, [codeN]
 * by night (-1 none); [quality] and [airQuality] are levels of the air; wind in degrees, levels
 * and m/s; [visibility] in km; [sunrise] and [sunset] in seconds.
 */
abstract class WKWeatherBase {
    abstract var code: Int
    open var codeN: Int = -1
    open var pressure: Int = 0
    open var quality: Int = 0
    open var humidity: Int = 0
    open var ultraviolet: Int = 0
    open var windAngle: Float = 0f
    open var windScale: Int = 0
    open var windSpeed: Float = 0f
    open var visibility: Float = 0f
    open var airQuality: Int = 0
    open var sunrise: Long = 0
    open var sunset: Long = 0
    /** The weather source's own condition code, when it gives one. */
    open var type: Int? = null
    /** The same by night, when the source gives one. */
    open var typeN: Int? = null
}
