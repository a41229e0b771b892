package com.pritezo.aikit.mltcloud.internal

/**
 * Parser-internal chat event: a text delta and whether the answer has ended.
 */
internal data class MltChatEvent(val delta: String, val ended: Boolean)
