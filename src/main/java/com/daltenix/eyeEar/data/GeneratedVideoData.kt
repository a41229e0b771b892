/*
 * Carries a generated video's URLs, vod file ID and URI, size and duration, each nullable and
 * defaulting to null.
 */
package com.daltenix.eyeEar.data

data class GeneratedVideoData(
    val playUrl: String? = null,
    val coverUrl: String? = null,
    val vodFileId: String? = null,
    val vodUri: String? = null,
    val fileSize: Long? = null,
    val duration: Double? = null
)
