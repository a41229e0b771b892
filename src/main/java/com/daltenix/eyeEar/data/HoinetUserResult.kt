/*
 * A backend user: id, names, and its access and refresh keys.
 */
package com.daltenix.eyeEar.data

data class HoinetUserResult(
    val id: String? = null,
    val name: String? = null,
    val displayName: String? = null,
    val accessKey: String? = null,
    val refreshKey: String? = null,
)
