package com.daltenix.ctc.base

/** Domestic speech synthesis: text (tex or content), language and audio encoding (aue). */
data class Text2AudioBody(
    val content: String = "",
    val aue: Int = 3,
    val tex: String = content,
    val lan: String = "zh",
    val tid: String = "",
)
