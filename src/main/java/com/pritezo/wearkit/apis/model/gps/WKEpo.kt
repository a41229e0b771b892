package com.pritezo.wearkit.apis.model.gps

import android.net.Uri

/** The formats of the satellite orbit (EPO) data a device takes. */
enum class WKEpoFileFormat {
    /** Several files, one per satellite system (assisted GNSS). */
    GNSS_AGPS,
    /** One file for GPS. */
    EPO,
}

/** How a [WKEpoFileDescriptor] names its files. */
enum class WKEpoMediaType(val value: Int) {
    /** One download URL. */
    DOWNLOAD_PATH(0),
    /** A list of download URLs. */
    DOWNLOAD_PATH_ARRAY(1),
}

/** The satellite systems. */
enum class WKEpoType {
    GPS,
    GLO,
    GALILEO,
    BEIDOU,
    IRN,
    QZSS,
}

/**
 * Where the EPO files are: [media] a [WKEpoMediaType] value, [value] one URL (String) or a list
 * of them, [epoTimeMillis] the day the data is for, if known.
 */
data class WKEpoFileDescriptor(
    val media: Int,
    val value: Any,
    val epoTimeMillis: Long?,
)

/**
 * EPO data of [format] as the [descriptor] names it; [types] the satellite system of each of the
 * [uris], when known.
 */
data class WKEpoFileInfo @JvmOverloads constructor(
    val format: WKEpoFileFormat,
    val descriptor: WKEpoFileDescriptor,
    val types: List<WKEpoType>? = null,
) {
    val uris: List<Uri>
        get() = when (val v = descriptor.value) {
            is List<*> -> v.map { Uri.parse(it.toString()) }
            else -> listOf(Uri.parse(v.toString()))
        }

    val epoTimeMillis: Long? get() = descriptor.epoTimeMillis
}

/** Until when the device's EPO data is valid, and when it was last updated (millis). */
data class WKEpoTimeInfo(
    val validTimeMillis: Long,
    val updateTimeMillis: Long,
)

/** How often a location is wanted. */
data class WKLocationObserveOptions(val intervalMs: Long)
