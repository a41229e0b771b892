package com.daltenix.ctc.base

/**
 * The domestic chat request. Two caller generations build it: by position or the names question,
 * chat_model, sessionId, requestId, enableDeepThink, stream; or by the names model, prompt, userId,
 * topic_id and ifContext.
 */
data class ChatBodyRequest(
    val question: String = "",
    val chat_model: String? = null,
    val sessionId: String? = null,
    val requestId: String? = null,
    val enableDeepThink: Boolean = false,
    val images: List<String>? = null,
    val webSearch: Boolean = false,
    val history: List<ChatRequestBody.Messages>? = null,
    val stream: Boolean = true,
    val model: String? = null,
    val prompt: String? = null,
    val userId: String? = null,
    val topic_id: String? = null,
    val ifContext: Boolean? = null,
)
