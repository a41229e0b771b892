/*
 * Immutable set of six Boolean support flags; as a data class it gets value-based equality,
 * hashCode and copy().
 */
package com.pritezo.aibuds.model

data class EarphoneSupportFunction(
    val isSupportAnc: Boolean,
    val isSupportEqualizer: Boolean,
    val isSupportDelayMode: Boolean,
    val isSupportFindEarphone: Boolean,
    val isSupportEarphoneControl: Boolean,
    val isSupportFirmwareUpdate: Boolean
)
