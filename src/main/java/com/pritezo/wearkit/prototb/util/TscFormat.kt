package com.pritezo.wearkit.prototb.util

/**
 * The 12-bit colour formats that [TscEncoder] writes for the W30 dial images: [TSC12] keeps the
 * colour alone, [TSC12A] adds a 4-bit alpha to each pixel (previews, which may be see-through).
 */
enum class TscFormat(val bitsPerPixel: Int) {
    TSC12(12),
    TSC12A(16),
}
