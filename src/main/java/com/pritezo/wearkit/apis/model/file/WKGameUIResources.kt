/*
 * Pairs a game type and skin number with a name, an image and a resource file.
 */
package com.pritezo.wearkit.apis.model.file

import android.net.Uri

data class WKGameUIResources(
    val gameType: Int,
    val skinNum: Int,
    val gameName: String,
    val image: Uri,
    val file: WKResources,
)
