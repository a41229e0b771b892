/*
 * Pulls the notification config out of an all-config response, and builds notification bytes
 * either from a stored raw copy or by protocol encoding.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig

internal object AllConfigCodec {
    fun extractNotificationConfig(data: ByteArray?): ByteArray {
        val bytes = requireNotNull(data) { "Missing all-config response" }

        var notificationConfigBytes: ByteArray? = null
        val tlvReader = TlvReader(bytes).also {
            // TLV items are read in order: the first must be type 17 and the next type 20, or the
            // matching require fails.
            requireNotNull(it.readItemOfType(17)) { "Missing device info" }
            val notificationConfigItem = it.readItemOfType(20)
            notificationConfigBytes = notificationConfigItem?.data
        }
        val rawBytes = requireNotNull(notificationConfigBytes) { "Missing notification config" }
        // An 8-byte payload passes, while a 6-byte or empty one throws IllegalArgumentException.
        require(rawBytes.size >= 4 && rawBytes.size % 4 == 0) { "Invalid notification config" }
        return rawBytes
    }

    fun buildNotificationBytes(
        notificationConfig: FcNotificationConfig,
        deviceInfo: FcDeviceInfo,
        abilityLimitConfig: FcDeviceSettings,
        useRawBytes: Boolean
    ): ByteArray {
        return if (useRawBytes) {
            // Returns a copy, so callers can't alter the config's stored bytes.
            requireNotNull(notificationConfig.__getBytes()).copyOf()
        } else {
            notificationConfig.getProtocolBytes(deviceInfo, abilityLimitConfig)
        }
    }
}
