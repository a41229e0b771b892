package com.daltenix.eyeEar.data

/** 多模态会话更新的可选覆盖：LLM 与音色 */
data class MultimodalConfigOverrides(
    val llm_chat_code: String? = null,
    val voice: String? = null
)
