/*
 * Turns a platform identifier, given as a text name or as the numeric platform field of
 * _DeviceInfo, into a DevicePlatform, logging a Timber warning and returning null when the value
 * is not known.
 */
package com.pritezo.wearkit.prototb.internal.constant

import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import timber.log.Timber

enum class DevicePlatform {
    LVGL_W30,
    LVGL_579X,
    GUI_579X;

    companion object DevicePlatformCompanion {

        /**
         * Only two names are recognised, so GUI_579X can come only from fromDeviceInfo; a null
         * name falls into the else branch.
         */
        fun fromName(name: String?): DevicePlatform? {
            return when (name) {
                "Shenju" -> LVGL_W30
                "AB579X" -> LVGL_579X
                else -> {
                    Timber.w("unknown platform:${name}")
                    null
                }
            }
        }

        fun fromDeviceInfo(info: _DeviceInfo): DevicePlatform? {
            return when (info.platform) {
                0 -> LVGL_W30
                1 -> LVGL_579X
                2 -> GUI_579X
                else -> {
                    Timber.w("unknown platform:${info.platform}")
                    null
                }
            }
        }
    }
}
