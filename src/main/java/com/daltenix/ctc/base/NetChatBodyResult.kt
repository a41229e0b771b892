/*
 * A relay reply: code, message and a data string that callers parse further.
 */
package com.daltenix.ctc.base

data class NetChatBodyResult(
    val code: Int? = null,
    val message: String? = null,
    val data: String? = null,
)
