/*
 * Holds one mutable text buffer. done only ever turns true, and onDone may run after deltas.
 */
package com.pritezo.aikit.pritezo.internal

/** 文本流累积器：delta 追加、done 以 done.text 覆盖。 */
internal class TextStreamAccumulator {
    private val builder = StringBuilder()

    var done: Boolean = false
        private set

    val text: String get() = builder.toString()

    /** 追加增量片段，返回累计文本。 */
    fun onDelta(delta: String): String {
        builder.append(delta)
        return builder.toString()
    }

    /** 标记完成；[text] 非空时以其覆盖累计。返回累计文本。 */
    fun onDone(text: String): String {
        done = true
        // An empty done text keeps the delta result: deltas "Hel" and "lo" followed by onDone("")
        // return "Hello".
        if (text.isNotEmpty()) {
            builder.setLength(0)
            builder.append(text)
        }
        return builder.toString()
    }
}
