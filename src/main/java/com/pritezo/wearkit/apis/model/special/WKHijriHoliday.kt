package com.pritezo.wearkit.apis.model.special

import java.util.Date

/**
 * @property gregorianDate Start date on the Gregorian calendar
 * @property durationDays Number of days, counted in Hijri calendar
 */
data class WKHijriHoliday(
        val name: String,
        val hijriDate: WKHijriDate,
        val gregorianDate: Date,
        val durationDays: Int
)
