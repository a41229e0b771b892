/*
 * Builds an answer by replacing it with each delta when domestic and by appending each delta
 * otherwise.
 */
package com.pritezo.aikit.mltcloud.internal

internal class MltLlmAnswerAccumulator(private val isDomestic: Boolean) {
    private var answer = ""

    fun accept(delta: String): String {
        answer = if (isDomestic) delta else answer + delta
        return answer
    }
}
