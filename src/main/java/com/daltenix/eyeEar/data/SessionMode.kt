/*
 * Names the two session mode strings: default and card.
 */
package com.daltenix.eyeEar.data

object SessionMode {

    const val DEFAULT = "default"
    const val CARD = "card"
}
