/*
 * Turns a fixed style size, padding and the dial shape into a dial style constraint. Every image
 * becomes a style of the same width and height, templates and the tint flag pass through, and four
 * allowed positions are derived from the shape.
 */
package com.pritezo.wearkit.apis.model.dial

import android.net.Uri
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.file.WKResources

open class BaseDialStyleResources(
    images: List<Uri>,
    templates: List<WKResources>,
    private val styleWidth: Int,
    private val styleHeight: Int,
    private val paddingX: Int,
    private val paddingY: Int,
    private val allowColorTint: Boolean = false,
) : WKDialStyleResources(images, templates), WKDialStyleResources.ConstraintResources {

    override fun toConstraint(shape: WKShape): WKDialStyleConstraint {
        return WKDialStyleConstraint(
            styles = images.map {
                WKDialStyleConstraint.Style(it, styleWidth, styleHeight)
            },
            templates = templates,
            allowPositions = if (images.isEmpty()) null else listOf(
                WKDialStyleConstraint.Position(paddingX, shape.height / 2 - styleHeight / 2),
                WKDialStyleConstraint.Position(shape.width / 2 - styleWidth / 2, paddingY),
                WKDialStyleConstraint.Position(shape.width - paddingX - styleWidth, shape.height / 2 - styleHeight / 2),
                WKDialStyleConstraint.Position(shape.width / 2 - styleWidth / 2, shape.height - paddingY - styleHeight),
            ),
            allowColorTint = allowColorTint,
        )
    }
}
