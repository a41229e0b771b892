/*
 * Holds an optional session mode and a list of supported card names, both null by default.
 */
package com.daltenix.eyeEar.data

data class CardConfig(
    val session_mode: String? = null,
    val supported_cards: List<String>? = null
)
