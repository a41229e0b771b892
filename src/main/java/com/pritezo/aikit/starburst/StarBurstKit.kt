package com.pritezo.aikit.starburst

/**
 * Prefix for log tags; the audio ability logs as "Star#audio".
 */
internal const val TAG_PREFIX = "Star#"

internal const val AI_CHAT_STARTUP_TAG = "AIChatStartup"
