package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.features.FcDeviceSettings
import com.pritezo.fitcloud.sdk.v2.model.ByteConfig
import com.pritezo.wearkit.base.utils.FlagUtil

/**
 * The switches of the watch's functions, one bit each (see the flag numbers of its callers). A
 * config the device has not sent yet is simulated: every switch reads off.
 */
class FcFunctionConfig internal constructor(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {

    val isSimulated: Boolean get() = bytes == null

    fun isFlagEnabled(flag: Int): Boolean {
        val b = bytes ?: return false
        return FlagUtil.isFlagEnabled(b, 0, flag)
    }

    class Builder(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        fun setFlagEnabled(flag: Int, enabled: Boolean) = apply { FlagUtil.setFlagEnabled(bytes, 0, flag, enabled) }
        fun create() = FcFunctionConfig(bytes)
    }

    override fun equals(other: Any?): Boolean = other is FcFunctionConfig && bytes.contentEquals(other.__getBytes())

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        internal const val LENGTH = 4
    }
}

fun FcFunctionConfig.toBuilder(): FcFunctionConfig.Builder = FcFunctionConfig.Builder(__getBytes())

/**
 * Which notifications the watch shows, one bit per kind of notification (bit 0 the phone's
 * calls). Its length is a multiple of 4 bytes; a device that knows fewer kinds gets the first 4.
 */
class FcNotificationConfig internal constructor(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {

    fun isFlagEnabled(flag: Int): Boolean {
        val b = bytes ?: return false
        return FlagUtil.isFlagEnabled(b, 0, flag)
    }

    override fun getProtocolBytes(deviceInfo: FcDeviceInfo, abilityLimitConfig: FcDeviceSettings): ByteArray {
        val b = bytes ?: ByteArray(LENGTH)
        // The longer form only goes to devices that say they know the newer kinds.
        return if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ANCS_EXTRA) || b.size <= LENGTH) {
            b.copyOf((b.size + 3) / 4 * 4)
        } else {
            b.copyOf(LENGTH)
        }
    }

    class Builder(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        fun setFlagEnabled(flag: Int, enabled: Boolean) = apply {
            if (flag / 8 < bytes.size) FlagUtil.setFlagEnabled(bytes, 0, flag, enabled)
        }

        fun create() = FcNotificationConfig(bytes)
    }

    companion object {
        internal const val LENGTH = 4
    }
}
