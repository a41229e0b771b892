package com.pritezo.wearkit.apis.model.dial

import android.net.Uri
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.file.WKResources

/**
 * The cloud's material for custom dials: the style [images] and the dial [templates] (bins), and
 * the covers shown for them: all of them ([cover]), and by style and by position index.
 */
open class WKDialStyleResources @JvmOverloads constructor(
    val images: List<Uri>,
    val templates: List<WKResources>,
    val styleCovers: Map<Int, List<WKResources>> = emptyMap(),
    val positionCovers: Map<Int, List<WKResources>> = emptyMap(),
) {
    val cover: List<WKResources> get() = images.map { WKResources(it) }

    /** Resources that know how their styles fit a screen. */
    interface ConstraintResources {
        fun toConstraint(shape: WKShape): WKDialStyleConstraint
    }
}
