/*
 * Serializable model descriptor; icon, type and name may each be missing and default to null.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

@Serializable
data class LargeModel(
    val icon: String? = null,
    val type: String? = null,
    val name: String? = null,
)
