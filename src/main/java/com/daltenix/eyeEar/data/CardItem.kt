/*
 * Holds one card entry's optional fields, nesting CardLocation and CardAction; every property
 * defaults to null.
 */
package com.daltenix.eyeEar.data

import com.google.gson.JsonObject

data class CardItem(
    val label: String? = null,
    val value: String? = null,
    val type: String? = null,
    val unit: String? = null,
    val status: String? = null,
    val timestamp: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val distance: String? = null,
    val image_url: String? = null,
    val location: CardLocation? = null,
    val actions: List<CardAction>? = null,
    val icon: String? = null,
    val tags: List<String>? = null,
    val extra: JsonObject? = null
)
