/*
 * Wraps a single task id, which defaults to an empty string.
 */
package com.daltenix.eyeEar.data

data class ImageToVideoTaskData(
    val taskId: String = "",
)
