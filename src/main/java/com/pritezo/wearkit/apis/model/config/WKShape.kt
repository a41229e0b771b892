package com.pritezo.wearkit.apis.model.config

/**
 * The screen of the device: [shape] 1 is round, others rectangular; [width] and [height] in
 * pixels; [corners] the corner radius of a rectangular screen.
 */
data class WKShape(
    val shape: Int,
    val width: Int,
    val height: Int,
    val corners: Int,
) {
    val isShapeCircle: Boolean get() = shape == 1
}
