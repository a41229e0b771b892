package com.pritezo.aikit.starburst.internal

/**
 * Id and start time of one AI chat startup.
 */
internal data class ChatStartupTrace(
    val startupId: String,
    val startedAt: Long,
)
