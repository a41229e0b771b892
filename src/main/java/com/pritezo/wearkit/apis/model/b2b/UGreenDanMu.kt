/*
 * Immutable on-screen text message with its display style, plus nested IntDef constant sets for
 * sender type, clearing and animation.
 */
package com.pritezo.wearkit.apis.model.b2b

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

/**
 * animation and y have defaults, so callers may omit them; the other parameters are required.
 */
data class UGreenDanMu(
    val type: Int,
    val text: String,
    val color: Int,
    val fontSizePx: Int,
    val animation: Int = 0,
    val walkSpeedPxPerSec: Int,
    val y: Int = Y_RANDOM,
) {

    companion object {
        /**
         * Short.MIN_VALUE, -32768, is the default for y and still fits a signed 16-bit value.
         */
        const val Y_RANDOM = Short.MIN_VALUE.toInt()
        /**
         * Counted in bytes, not characters; this class does not check text against it.
         */
        const val TEXT_MAX_BYTES = 128
    }

    @IntDef(Type.MINE, Type.FRIEND)
    @Retention(AnnotationRetention.BINARY)
    annotation class Type {
        companion object {
            const val MINE = 1
            const val FRIEND = 2
        }
    }

    /**
     * MINE and FRIEND match the Type values 1 and 2, and ALL adds 0 for both.
     */
    @IntDef(Clear.ALL, Clear.MINE, Clear.FRIEND)
    @Retention(AnnotationRetention.BINARY)
    annotation class Clear {
        companion object {
            const val ALL = 0
            const val MINE = 1
            const val FRIEND = 2
        }
    }

    /**
     * NONE equals 0, the default for the animation field.
     */
    @IntDef(Animation.NONE, Animation.HEART, Animation.BIRTHDAY_1, Animation.BIRTHDAY_2)
    @Retention(AnnotationRetention.BINARY)
    annotation class Animation {
        companion object {
            const val NONE = 0
            const val HEART = 1
            const val BIRTHDAY_1 = 2
            const val BIRTHDAY_2 = 3
        }
    }

}
