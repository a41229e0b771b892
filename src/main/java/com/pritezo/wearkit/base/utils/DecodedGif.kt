/*
 * Holds decoded frame bitmaps and their display times, matched by index.
 */
package com.pritezo.wearkit.base.utils

import android.graphics.Bitmap

data class DecodedGif(
    val frames: List<Bitmap>,
    val frameDurationsMillis: List<Int>,
)
