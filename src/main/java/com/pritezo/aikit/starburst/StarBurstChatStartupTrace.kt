package com.pritezo.aikit.starburst

/**
 * Exposes the id and start time of the current AI chat startup.
 */
internal interface StarBurstChatStartupTrace {
    /**
     * Nullable, while the start time has no unset marker of its own.
     */
    val aiChatStartupId: String?
    val aiChatStartupStartedAt: Long
}
