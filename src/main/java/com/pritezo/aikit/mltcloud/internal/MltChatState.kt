/*
 * Lists the three chat phases: listening, thinking and speaking.
 */
package com.pritezo.aikit.mltcloud.internal

internal enum class MltChatState { LISTENING, THINKING, SPEAKING }
