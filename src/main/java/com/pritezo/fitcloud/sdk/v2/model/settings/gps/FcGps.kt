package com.pritezo.fitcloud.sdk.v2.model.settings.gps

import android.net.Uri

/** The satellite systems an EPO file serves. */
enum class FcGpsEpoType {
    GPS, GLO, GALILEO, BEIDOU, IRN, QZSS,
}

/**
 * The EPO (satellite orbit) files to give the watch: when they were made, until when they hold,
 * where they are and which systems each one serves.
 */
class FcGpsEpoInfo(
    currentTimeMillis: Long,
    epoTimeMillis: Long,
    uris: List<Uri>,
    types: List<FcGpsEpoType>?,
) {
    val currentTime: Long = currentTimeMillis
    val epoTime: Long = epoTimeMillis
    val epoUris: List<Uri> = uris
    val epoTypes: List<FcGpsEpoType>? = types

    override fun toString(): String = "FcGpsEpoInfo(currentTime=$currentTime, epoTime=$epoTime, uris=$epoUris, types=$epoTypes)"
}

/** A position for the watch's GPS hot start, with the signal-to-noise ratio it was found with. */
data class FcGpsLocationInfo(val lng: Double, val lat: Double, val snr: Int) {
    val snrValue: Int get() = snr
}

/** The watch's time at zero time zone and until when its EPO data holds (milliseconds). */
data class FcGpsTimeInfo(val zeroTimeMillis: Long, val epoTimeMillis: Long) {
    /** Until when the watch's EPO data is valid (the watch's answer). */
    val deviceValidTime: Long get() = zeroTimeMillis

    /** When this phone last sent EPO data to the watch. */
    val lastUpdateTime: Long get() = epoTimeMillis
}
