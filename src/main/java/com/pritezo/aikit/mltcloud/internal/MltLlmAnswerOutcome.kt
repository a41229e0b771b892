/*
 * Lists the outcomes an LLM answer can have: a text delta, a skip, or an empty final answer.
 */
package com.pritezo.aikit.mltcloud.internal

internal sealed interface MltLlmAnswerOutcome {
    data class Delta(val text: String, val isEnd: Boolean) : MltLlmAnswerOutcome

    object Skip : MltLlmAnswerOutcome

    object EmptyFinal : MltLlmAnswerOutcome
}
