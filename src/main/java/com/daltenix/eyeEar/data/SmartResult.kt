package com.daltenix.eyeEar.data

/**
 * 事件实体类
 */
data class SmartResult(
    val event_id: String? = null,
    val intent: String? = null,
    val response_id: String? = null,
    val session_id: String? = null,
    val text: String? = null,
    val type: String? = null,
    val ext: String? = null,
    val config: String? = null,
)
