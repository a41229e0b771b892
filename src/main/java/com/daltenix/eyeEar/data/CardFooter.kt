/*
 * Optional card footer with text, actions, a disclaimer, and extra kept as a raw JSON object.
 */
package com.daltenix.eyeEar.data

import com.google.gson.JsonObject

data class CardFooter(
    val text: String? = null,
    val actions: List<CardAction>? = null,
    val disclaimer: String? = null,
    val extra: JsonObject? = null
)
