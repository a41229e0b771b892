/*
 * Invite-link request with ten fields, none of which has a default or accepts null.
 */
package com.daltenix.eyeEar.data

data class InviteLinkBody(
    val hostUserId: String,
    val sn: String,
    val ak: String,
    val hostName: String,
    val sourceLang: String,
    val targetLang: String,
    val callType: Int,
    val timestamp: Long,
    val packageName: String,
    val sign: String
)
