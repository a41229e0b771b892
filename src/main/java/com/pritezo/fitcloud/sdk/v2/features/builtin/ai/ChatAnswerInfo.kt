package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

/**
 * Chat answer info.
 */
data class ChatAnswerInfo(
    /** Message text */
    val message: String,
    /** Whether the answer has ended */
    val isEnd: Boolean,
)
