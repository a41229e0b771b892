/*
 * Holds four separate counts for photos, videos, recordings and music items.
 */
package com.pritezo.aibuds.model

data class AIGlassMediaInfo(
    val photoNum: Int,
    val videoNum: Int,
    val recordNum: Int,
    val musicNum: Int
)
