package com.pritezo.wearkit.apis.model.special

/**
 * @property type One of: 0 Fajr 1 Sunrise 2 Zuhr 3 Asr 4 Maghrib 5 Isha
 * @property time Minutes
 */
data class WKPrayerItem(
        val type: Int,
        val time: Int
)
