/*
 * A chat request that holds overseas Oversea parameters or a bare Data prompt. requestId defaults
 * to param's qId, so it is null when param or its qId is missing.
 */
package com.daltenix.ctc.base

data class ChatRequestBody(
    val param: Oversea? = null,
    val data: Data? = null,
    val modelId: String? = null,
    val topic_id: String? = null,
    val requestId: String? = param?.qId,
) {
    data class Data(
        val prompt: String = "",
    )

    /**
     * One turn of a chat history: a role and its text.
     */
    data class Messages(
        val role: String,
        val content: String,
    )

    /** The overseas (OpenAI style) chat parameters. */
    data class Oversea(
        val qId: String? = null,
        val mPrompt: String = "",
        val mQid: String? = null,
        val stream: Boolean? = null,
        val maxTokens: Int = 4096,
        val messages: List<Messages>? = null,
        val systemPrompt: String? = null,
        val incrementalOutput: Boolean = false,
        val enableSearch: Boolean = false,
    )
}
