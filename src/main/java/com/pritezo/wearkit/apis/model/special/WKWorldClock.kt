package com.pritezo.wearkit.apis.model.special

/**
 * @property cityName Set city name
 * @property zoneId Set zone Id, examples of format "Asia/Shanghai", "America/Los_Angeles", or a three-letter time-zone ID such as "GMT+8"
 * @property zoneOffsetMillis Time zone offset, unit milliseconds, e.g. 3600_000 means 1 hour time zone offset
 */
data class WKWorldClock(
        val cityName: String,
        val zoneId: String,
        val zoneOffsetMillis: Int
)
