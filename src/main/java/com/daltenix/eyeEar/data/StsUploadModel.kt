/*
 * Serializable holder of six optional string fields; each defaults to null when its key is
 * missing.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

@Serializable
data class StsUploadModel(
    val ossAccessKeyId: String? = null,
    val policy: String? = null,
    val signature: String? = null,
    val dir: String? = null,
    val host: String? = null,
    val expire: String? = null
)
