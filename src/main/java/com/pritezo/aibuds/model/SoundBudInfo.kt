/*
 * Immutable record of type, model and version strings plus a WKShape from the wearkit library.
 */
package com.pritezo.aibuds.model

import com.pritezo.wearkit.apis.model.config.WKShape

data class SoundBudInfo(
    val type: String,
    val model: String,
    val version: String,
    val shape: WKShape,
)
