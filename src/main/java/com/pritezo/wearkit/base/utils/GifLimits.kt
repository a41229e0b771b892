/*
 * Upper bound on total decoded pixels across all frames of one GIF.
 */
package com.pritezo.wearkit.base.utils

object GifLimits {
    const val MAX_PIXELS = 16_000_000
}
