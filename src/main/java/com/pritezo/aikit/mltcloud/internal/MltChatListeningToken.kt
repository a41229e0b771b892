package com.pritezo.aikit.mltcloud.internal

/**
 * Generation fence for the current listening/recording turn.
 */
internal data class MltChatListeningToken(
    val generation: Long
)
