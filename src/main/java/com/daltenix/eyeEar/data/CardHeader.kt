/*
 * Holds optional header fields for a card; every field defaults to null.
 */
package com.daltenix.eyeEar.data

import com.google.gson.JsonObject

data class CardHeader(
    val title: String? = null,
    val subtitle: String? = null,
    val icon: String? = null,
    val tags: List<String>? = null,
    val extra: JsonObject? = null
)
