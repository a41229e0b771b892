package com.pritezo.wearkit.apis.model.gps

/**
 * Exercise location
 *
 * @property lat latitude
 * @property lng longitude
 * @property timestampMillis location timestamp
 * @property snr Signal-to-noise ratio from satellite
 * @property provider satellite system
 */
data class WKLocation @JvmOverloads constructor(
        val lat: Double,
        val lng: Double,
        val timestampMillis: Long,
        val snr: Int = 0,
        val provider: String? = null
)
