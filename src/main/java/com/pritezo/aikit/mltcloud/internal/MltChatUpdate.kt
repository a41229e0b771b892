/*
 * Holds the current answer text and whether the answer has ended.
 */
package com.pritezo.aikit.mltcloud.internal

internal data class MltChatUpdate(val text: String, val ended: Boolean)
