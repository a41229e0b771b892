package com.pritezo.wearkit.apis.model.weather

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class WKWeatherToday @JvmOverloads constructor(

    override var timestampSeconds: Long,
    override var code: Int,

    /**
    Temperature at night
     */
    var tempMin: Int,

    /**
     * Temperature in daytime
     */
    var tempMax: Int,

    /**
     * Current temperature
     */
    var tempCurrent: Int,

    /**
     * Pressure
     */
    override var pressure: Int = 0,

    /**
     * Air quality Index.
     * More see [WKWeatherBase.quality]
     */
    override var quality: Int = 0,

    /**
     * Humidity,Eg: 46 (%)
     */
    override var humidity: Int = 0,

    /**
     * Ultraviolet  Eg: Very weak
     */
    override var ultraviolet: Int = 0,

    /**
     * Wind Angle
     */
    override var windAngle: Float = 0f,

    /**
     * Wind power
     */
    override var windScale: Int = 0,

    /**
     * Wind speed
     */
    override var windSpeed: Float = 0f,

    /**
     * Visibility
     */
    override var visibility: Float = 0f,

    /**
     * Air quality in digital.
     * More see [WKWeatherBase.airQuality]
     */
    override var airQuality: Int = 0,

    /**
     * Night Code
     */
    override var codeN: Int = -1,

    /**
     * Sunrise
     */
    override var sunrise: Long = 0,

    /**
     * Sunset
     */
    override var sunset: Long = 0

) : WKWeatherBase(), ITimestampSeconds
