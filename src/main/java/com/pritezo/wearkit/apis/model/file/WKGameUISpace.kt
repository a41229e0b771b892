package com.pritezo.wearkit.apis.model.file

/**
 * @param free The free space.
 * @param gameType The type of game the free space is for, or null.
 * @param skinNum The skin number, or null.
 * @see WKGameUIInfo
 */
data class WKGameUISpace(
    val free: Long,
    val gameType: Int? = null,
    val skinNum: Int? = null,
)
