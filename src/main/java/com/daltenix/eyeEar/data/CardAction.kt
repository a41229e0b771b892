/*
 * Holds one card action's label, type and url, each nullable and null by default.
 */
package com.daltenix.eyeEar.data

data class CardAction(
    val label: String? = null,
    val action_type: String? = null,
    val url: String? = null
)
