/*
 * Serializable language entry; vcn is optional and defaults to null when absent.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

@Serializable
data class LanguageResult(
    val language: String,
    val vcn: String? = null,
)
