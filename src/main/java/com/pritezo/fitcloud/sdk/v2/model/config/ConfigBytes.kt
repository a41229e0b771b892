package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo

/** The big-endian 16-bit value at [index], 0 where the bytes do not reach. */
internal fun ByteArray?.u16(index: Int): Int {
    if (this == null || index + 1 >= size) return 0
    return ((this[index].toInt() and 0xFF) shl 8) or (this[index + 1].toInt() and 0xFF)
}

/** The unsigned byte at [index], 0 where the bytes do not reach. */
internal fun ByteArray?.u8(index: Int): Int {
    if (this == null || index >= size) return 0
    return this[index].toInt() and 0xFF
}

internal fun ByteArray.putU16(index: Int, value: Int) {
    this[index] = (value shr 8 and 0xFF).toByte()
    this[index + 1] = (value and 0xFF).toByte()
}

/** Bit [flag] of byte 0 (flags 0..7). */
internal fun ByteArray?.bit(flag: Int): Boolean = u8(0) and (1 shl flag) != 0

internal fun ByteArray.putBit(flag: Int, enabled: Boolean) {
    val b = this[0].toInt() and 0xFF
    this[0] = (if (enabled) b or (1 shl flag) else b and (1 shl flag).inv()).toByte()
}

/** True when the device does not have [feature]. */
fun FcDeviceInfo.isUnSupportFeature(feature: Int): Boolean = !isSupportFeature(feature)

/** True when the device described by [deviceInfo] does not have [feature]. */
@JvmName("isUnSupportFeatureOf")
fun isUnSupportFeature(deviceInfo: FcDeviceInfo, feature: Int): Boolean = !deviceInfo.isSupportFeature(feature)
