package com.daltenix.ctc.base

/** The upstream request that the relay hands back: where to send it, with which header and body. */
data class DirectChatBody(
    val url: String? = null,
    val bakUrl: String? = null,
    val header: Map<String, String>? = null,
    val body: String? = null,
)
