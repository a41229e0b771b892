package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.wearkit.apis.model.message.WKDeviceNotificationConfig

/**
 * Merge [WKDeviceNotificationConfig] to [FcNotificationConfig]
 *
 * @param applyTelephony Whether to apply [WKDeviceNotificationConfig.telephonyEnabled] to device
 * @param flagForPackage Get device notification flag for which package, if support
 */
internal fun mergeNotificationConfig(
    original: FcNotificationConfig,
    config: WKDeviceNotificationConfig,
    applyTelephony: Boolean,
    flagForPackage: (String) -> Int?,
    isSupported: (Int) -> Boolean
): FcNotificationConfig {
    // The builder starts from a copy of the original bytes, so flags not set below keep their
    // current values.
    return FcNotificationConfig.Builder(original.__getBytes()?.copyOf()).apply {
        if (applyTelephony) {
            //Flag 0 is the telephony notification flag
            setFlagEnabled(0, config.telephonyEnabled)
        }

        //Combine map
        val map = LinkedHashMap<Int?, MutableList<Map.Entry<String, Boolean>>>()
        // Several packages may map to the same device flag, so entries are grouped by flag before
        // any flag is written.
        config.appEnabled.forEach { entry ->
            var flag = flagForPackage(entry.key)
            // A package whose flag the device does not support goes into the null group and is
            // dropped.
            if (flag != null && !isSupported(flag)) {
                flag = null
            }
            map.getOrPut(flag) { mutableListOf() }.add(entry)
        }
        map.forEach { entry ->
            if (entry.key == null) {
                //User unsupported package, just ignore...
            } else {
                // Packages that share a flag must all ask for the same state. For example, two
                // packages on flag 5 with true and false throw an exception.
                if (entry.value.map { it.value }.distinct().size != 1) {
                    throw IllegalArgumentException("Conflicting aliases for notification flag ${entry.key}")
                }
                setFlagEnabled(entry.key!!, entry.value.first().value)
            }
        }
    }.create()
}

/**
 * Parse [FcNotificationConfig] to [WKDeviceNotificationConfig]
 */
internal fun parseNotificationConfig(
    config: FcNotificationConfig,
    packageFlags: Map<String, Int>,
    isSupported: (Int) -> Boolean,
): WKDeviceNotificationConfig {
    // Telephony is always read from flag 0. Only packages whose flag is supported appear in the
    // result.
    return WKDeviceNotificationConfig(
        config.isFlagEnabled(0),
        packageFlags.filterValues { isSupported(it) }.mapValues { config.isFlagEnabled(it.value) }
    )
}
