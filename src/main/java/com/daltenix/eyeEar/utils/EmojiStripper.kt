/*
 * Walks a string one Unicode code point at a time and rebuilds it, leaving out every code point
 * that isEmojiCodePoint places in one of its emoji-related ranges.
 */
package com.daltenix.eyeEar.utils

object EmojiStripper {
    fun removeEmoji(text: String): String {
        if (text.isEmpty()) return text

        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            val skip = isEmojiCodePoint(codePoint)
            if (!skip) {
                sb.appendCodePoint(codePoint)
            }
            // Advancing by charCount keeps surrogate pairs together, so a two-char supplementary
            // emoji is dropped whole.
            i += Character.charCount(codePoint)
        }
        return sb.toString()
    }

    fun isEmojiCodePoint(cp: Int): Boolean = when {
        cp == 0x200D -> true // ZWJ
        cp in 0x1F000..0x1FAFF -> true // 常用表情符号区
        cp in 0x2600..0x27BF -> true // 杂项符号/装饰符号
        cp in 0xFE00..0xFE0F -> true // 变体选择符
        cp in 0xE0020..0xE007F -> true // 标签字符
        else -> false
    }
}
