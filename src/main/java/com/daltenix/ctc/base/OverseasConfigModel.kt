package com.daltenix.ctc.base

/** Azure speech subscription: key and region. */
data class OverseasConfigModel(
    val apiKey: String = "",
    val area: String = "",
) {
    fun isEmpty(): Boolean = apiKey.isEmpty() || area.isEmpty()
}
