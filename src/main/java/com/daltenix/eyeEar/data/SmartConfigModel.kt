/*
 * Serializable pair of nullable strings, v and n, both null by default.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

@Serializable
data class SmartConfigModel(
    @JvmField val v: String? = null,
    @JvmField val n: String? = null,
)
