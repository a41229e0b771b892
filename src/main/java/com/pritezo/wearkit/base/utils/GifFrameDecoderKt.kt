/*
 * Throws IllegalArgumentException when a GIF has no frames, a non-positive size, or
 * width×height×frames above GifLimits.MAX_PIXELS.
 */
@file:JvmName("GifFrameDecoderKt")

package com.pritezo.wearkit.base.utils

internal fun requireGifMemoryBudget(
    frameCount: Int,
    width: Int,
    height: Int,
) {
    require(frameCount > 0) { "GIF must contain at least one frame" }
    require(width > 0 && height > 0) { "GIF dimensions must be positive" }
    // Long math avoids Int overflow; 100×100 with 1600 frames is exactly 16,000,000 and passes,
    // 1601 frames fails.
    val totalPixels = width.toLong() * height * frameCount
    require(totalPixels <= GifLimits.MAX_PIXELS) {
        "GIF pixels $totalPixels exceeds ${GifLimits.MAX_PIXELS}"
    }
}
