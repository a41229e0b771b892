/*
 * A generic reply: code (-1 unless set), message and a data string.
 */
package com.daltenix.ctc.base

data class WrapResult(
    val code: Int = -1,
    val message: String? = null,
    val data: String? = null,
)
