package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/** The screen number [lcd] the watch reports and its [shape]. */
data class FcLcdShape(val lcd: Int, val shape: FcShape)

/**
 * What the watch says of its dials: the screen number, the version of the dial tool it takes,
 * the dial in use, how many dials it holds and the space for each, and the screen's shape when
 * known.
 */
data class FcDialPushInfo(
    val lcd: Int,
    val toolVersion: String,
    val binVersion: Int,
    val currentDialNum: Int,
    val dialSpaces: List<FcDialSpace>,
    val shape: FcShape?,
)

/** One place for a dial on the watch: its kind ([dialType], 0 a built-in dial) and its space in KB. */
data class FcDialSpace(val dialType: Int, val spaceSize: Int)
