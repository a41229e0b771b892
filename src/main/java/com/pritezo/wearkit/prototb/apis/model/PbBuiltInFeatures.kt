package com.pritezo.wearkit.prototb.apis.model

/**
 * The built-in features that the connector runs by itself once a device is connected: setting the
 * device time and setting the device language to the phone's.
 */
data class PbBuiltInFeatures(
    val autoSetTime: Boolean,
    val autoSetLanguage: Boolean,
)
