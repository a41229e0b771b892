/*
 * Single-method interface for cancelling an LLM request in flight.
 */
package com.pritezo.aikit.mltcloud.internal

internal fun interface MltLlmRequestHandle {
    fun cancel()
}
