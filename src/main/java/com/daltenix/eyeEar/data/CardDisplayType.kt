/*
 * Fixed string values for a card's display type, such as list, route or media.
 */
package com.daltenix.eyeEar.data

object CardDisplayType {
    const val INFO_DETAIL = "info_detail"
    const val LIST = "list"
    const val ROUTE = "route"
    const val MEDIA = "media"
    const val PROGRESS = "progress"
}
