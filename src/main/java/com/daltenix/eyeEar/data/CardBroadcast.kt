/*
 * Wraps optional broadcast text for a card; it is null by default.
 */
package com.daltenix.eyeEar.data

data class CardBroadcast(
    val text: String? = null
)
