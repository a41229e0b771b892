/*
 * A translation reply: code, success flag, message and a list of items, each with its own code and
 * data.
 */
package com.daltenix.ctc.base

data class TranslateModelResult(
    val code: Int = -1,
    val success: Boolean = false,
    val message: String? = null,
    val data: List<Item>? = null,
) {
    data class Item(
        val code: Int? = null,
        val data: String? = null,
    )
}
