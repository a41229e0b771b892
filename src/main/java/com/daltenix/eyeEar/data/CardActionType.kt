/*
 * Names the card action kinds as compile-time string constants.
 */
package com.daltenix.eyeEar.data

object CardActionType {
    const val COPY = "copy"
    const val TEL = "tel"
    const val URL = "url"
    const val SHARE = "share"
    const val NAVIGATION = "navigation"
}
