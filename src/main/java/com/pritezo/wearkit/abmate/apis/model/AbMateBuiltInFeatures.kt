package com.pritezo.wearkit.abmate.apis.model

/**
 * What the kit does by itself on connect: set the device's time, set its language.
 */
data class AbMateBuiltInFeatures(
    val autoSetTime: Boolean,
    val autoSetLanguage: Boolean,
)
