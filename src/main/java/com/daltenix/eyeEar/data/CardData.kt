/*
 * Holds a card's header, item list and footer, and any of the three may be null.
 */
package com.daltenix.eyeEar.data

data class CardData(
    val header: CardHeader? = null,
    val items: List<CardItem>? = null,
    val footer: CardFooter? = null
)
