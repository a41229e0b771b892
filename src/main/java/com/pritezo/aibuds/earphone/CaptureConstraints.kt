/*
 * Holds the capture limits: the allowed video and audio durations, the minimum battery percent,
 * and whether every value has arrived from the device.
 */
package com.pritezo.aibuds.earphone

data class CaptureConstraints(
    val videoDurationOptions: List<Int>,
    val audioDurationOptions: List<Int>,
    val minimumBatteryPercent: Int,
    val isComplete: Boolean,
) {
    companion object {
        val DEFAULT_VIDEO_DURATION_OPTIONS = listOf(1, 3, 9, 12)
        val DEFAULT_AUDIO_DURATION_OPTIONS = listOf(30, 60, 120)
        const val DEFAULT_MINIMUM_BATTERY_PERCENT = 30

        /**
         * Fallback values used before any reply and after every reset; isComplete is false because
         * nothing has been received yet.
         */
        fun defaults(): CaptureConstraints {
            return CaptureConstraints(
                videoDurationOptions = DEFAULT_VIDEO_DURATION_OPTIONS,
                audioDurationOptions = DEFAULT_AUDIO_DURATION_OPTIONS,
                minimumBatteryPercent = DEFAULT_MINIMUM_BATTERY_PERCENT,
                isComplete = false
            )
        }
    }
}
