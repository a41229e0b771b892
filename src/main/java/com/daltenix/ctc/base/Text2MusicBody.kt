/*
 * A music request: prompt, optional style and a task id.
 */
package com.daltenix.ctc.base

data class Text2MusicBody(
    val prompt: String = "",
    val style: String? = null,
    val tid: String = "",
)
