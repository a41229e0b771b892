package com.pritezo.fitcloud.sdk.v2.model

import com.pritezo.fitcloud.sdk.v2.features.FcDeviceSettings
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.clampTime
import com.pritezo.wearkit.base.utils.BytesUtil

/**
 * A device setting held as the bytes the device sends and takes. Bytes shorter than [length] are
 * padded with zeros; none stay none, and each reader then gives its default.
 */
abstract class ByteConfig(length: Int, bytes: ByteArray?) {

    protected val bytes: ByteArray? = when {
        bytes == null -> null
        bytes.size < length -> bytes.copyOf(length)
        else -> bytes
    }

    /** The stored bytes as they are. */
    fun __getBytes(): ByteArray? = bytes

    /** The bytes to send to the device described by [deviceInfo]; by default the stored ones. */
    open fun getProtocolBytes(deviceInfo: FcDeviceInfo, abilityLimitConfig: FcDeviceSettings): ByteArray? = bytes

    /** [length] bytes from [offset] as hex digits, "" where the bytes do not reach. */
    protected fun getHexStr(offset: Int, length: Int): String {
        val b = bytes ?: return ""
        if (offset + length > b.size) return ""
        return BytesUtil.bytes2HexStr(b, offset, length).replace(" ", "")
    }

    override fun toString(): String = "${javaClass.simpleName}(${BytesUtil.bytes2HexStr(bytes)})"

    companion object {
        /** A minute of the day as the device stores it. */
        fun encode(time: Int): Int = clampTime(time)
    }
}
