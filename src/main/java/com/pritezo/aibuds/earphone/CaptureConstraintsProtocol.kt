/*
 * Defines the three device info types that carry capture constraints and builds one request that
 * asks for all of them.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest

object CaptureConstraintsProtocol {
    val INFO_VIDEO_DURATION_OPTIONS: Byte = 0xA6.toByte()
    val INFO_AUDIO_DURATION_OPTIONS: Byte = 0xA7.toByte()
    val INFO_CAPTURE_MIN_BATTERY: Byte = 0xA8.toByte()
    /**
     * The accumulator treats the constraints as complete only when every type in this list has
     * been received.
     */
    val INFO_TYPES = listOf(
        INFO_VIDEO_DURATION_OPTIONS,
        INFO_AUDIO_DURATION_OPTIONS,
        INFO_CAPTURE_MIN_BATTERY
    )

    fun buildRequest(): DeviceInfoRequest {
        return DeviceInfoRequest(INFO_VIDEO_DURATION_OPTIONS)
            .requireInfo(INFO_AUDIO_DURATION_OPTIONS)
            .requireInfo(INFO_CAPTURE_MIN_BATTERY)
    }
}
