/*
 * Status of an image-to-video task, with an optional progress value and an optional video.
 */
package com.daltenix.eyeEar.data

data class ImageToVideoStatusData(
    val taskId: String = "",
    val status: String = "",
    val progress: Int? = null,
    val video: GeneratedVideoData? = null,
) {
    /**
     * True only for "completed", "failed" or "cancelled"; any other status, including the empty
     * default, is not terminal.
     */
    val isTerminal: Boolean
        get() = status in setOf("completed", "failed", "cancelled")
}
