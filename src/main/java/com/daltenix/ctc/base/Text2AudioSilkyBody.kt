package com.daltenix.ctc.base

/** Overseas speech synthesis. msg and plugin are the older names of text and config. */
data class Text2AudioSilkyBody(
    val msg: String = "",
    val plugin: Text2AudioSilkyConfig? = null,
    val text: String = msg,
    val config: Text2AudioSilkyConfig? = plugin,
    val tid: String = "",
)
