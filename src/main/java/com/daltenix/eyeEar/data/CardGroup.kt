/*
 * Optional group details for a card: id, title, sequence and total, all nullable.
 */
package com.daltenix.eyeEar.data

data class CardGroup(
    val group_id: String? = null,
    val group_title: String? = null,
    val sequence: Int? = null,
    val total: Int? = null
)
