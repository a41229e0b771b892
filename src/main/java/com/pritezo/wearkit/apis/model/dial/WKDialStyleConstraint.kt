/*
 * Describes what a dial style may use: sized style images, templates, optional allowed positions
 * and a tint flag.
 */
package com.pritezo.wearkit.apis.model.dial

import android.net.Uri
import com.pritezo.wearkit.apis.model.file.WKResources

data class WKDialStyleConstraint(
    val styles: List<Style>,
    val templates: List<WKResources>,
    val allowPositions: List<Position>?,
    val allowColorTint: Boolean
) {
    data class Style(val image: Uri, val width: Int, val height: Int)
    data class Position(val xAxis: Int, val yAxis: Int)

    fun getTemplate(styleIndex: Int): WKResources {
        return if (styleIndex in 0..templates.lastIndex) {
            templates[styleIndex]
        } else {
            // An index outside the templates falls back to the first one, and first() throws when
            // the list is empty.
            templates.first()
        }
    }
}
