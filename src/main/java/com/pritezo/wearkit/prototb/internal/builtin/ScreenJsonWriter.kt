package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo

/**
 * Keeps the last device info across runs, so the kit knows the device before it answers again.
 */
internal interface ScreenJsonWriter {
    /** The saved device info, or the empty one when none was saved. */
    fun loadDeviceInfo(): _DeviceInfo

    fun saveDeviceInfo(info: _DeviceInfo)
}
