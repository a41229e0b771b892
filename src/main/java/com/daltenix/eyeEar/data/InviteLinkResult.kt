/*
 * Result holder; defaults mean failure: code -1, success false, no data or message.
 */
package com.daltenix.eyeEar.data

data class InviteLinkResult(
    val code: Int = -1,
    val success: Boolean = false,
    val data: String? = null,
    val message: String? = null
)
