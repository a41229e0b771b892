/*
 * The three payload kinds; Error fields are null when the server omitted them or sent them empty.
 */
package com.pritezo.aikit.pritezo.internal

/** 文本流单事件。delta 累积、done.text 覆盖。 */
internal sealed class TextSseEvent {
    data class Delta(val delta: String) : TextSseEvent()
    data class Done(val text: String) : TextSseEvent()
    data class Error(val code: String?, val message: String?) : TextSseEvent()
}
