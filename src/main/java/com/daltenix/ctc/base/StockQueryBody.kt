/*
 * A stock query by code, with an optional keyword.
 */
package com.daltenix.ctc.base

data class StockQueryBody(
    val code: String = "",
    val keyword: String? = null,
)
