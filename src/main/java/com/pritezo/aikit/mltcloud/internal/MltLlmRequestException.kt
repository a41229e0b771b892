/*
 * Unchecked exception that carries a message for a failed LLM request.
 */
package com.pritezo.aikit.mltcloud.internal

internal class MltLlmRequestException(message: String) : RuntimeException(message)
