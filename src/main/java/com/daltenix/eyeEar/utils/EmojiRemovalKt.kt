/*
 * Extension form of EmojiStripper.removeEmoji, so any string can strip emoji directly.
 */
package com.daltenix.eyeEar.utils

fun String.removeEmoji(): String = EmojiStripper.removeEmoji(this)
