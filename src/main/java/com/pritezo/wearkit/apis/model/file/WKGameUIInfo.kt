package com.pritezo.wearkit.apis.model.file

/**
 * skinNum defaults to 0, so only gameType and replaceable are required.
 */
data class WKGameUIInfo(
    /**
     * @see WKGameType
     */
    val gameType: Int,
    /**
     * Skin count for this game
     */
    val skinNum: Int = 0,
    /**
     * Whether the resources of this game can be replaced.
     */
    val replaceable: Boolean
)
