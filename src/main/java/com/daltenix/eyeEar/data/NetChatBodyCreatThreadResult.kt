/*
 * Holds a single optional id, null when the result lacks one.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyCreatThreadResult(
    val id: String? = null,
)
