package com.pritezo.fitcloud.sdk.v2.model.special.ugreen

import androidx.annotation.IntDef

data class FcUGreenDanMu(

    /**
     * see [Type]
     */
    val type: Int,

    val text: String,

    /**
     * RGB color. eg.0xFFFFFF
     */
    val color: Int,

    /**
     * font size unit:px
     */
    val fontSizePx: Int,

    /**
     * see [Animation]
     */
    @Animation
    val animation: Int = Animation.NONE,

    /**
     * Band walking speed unit:px/second
     */
    val walkSpeedPxPerSec: Int,

    /**
     * Default [Y_RANDOM] is random y
     */
    val y: Int = Y_RANDOM,
) {
    companion object {
        /**
         * Sentinel for a random y; -0x8000 equals -32768.
         */
        const val Y_RANDOM = -0x8000
        /**
         * The limit counts bytes, not characters, so fewer characters fit when each needs several
         * bytes.
         */
        const val TEXT_MAX_BYTES = 128
    }

    @IntDef(Type.MINE, Type.FRIEND)
    @Retention(AnnotationRetention.BINARY)
    annotation class Type {
        companion object {
            /**
             * Danmu sent by me
             */
            const val MINE = 1

            /**
             * Danmu sent by friends
             */
            const val FRIEND = 2
        }
    }

    /**
     * Clear reuses the MINE and FRIEND values of Type and adds ALL as 0.
     */
    @IntDef(Clear.ALL, Clear.MINE, Clear.FRIEND)
    @Retention(AnnotationRetention.BINARY)
    annotation class Clear {
        companion object {
            /**
             * Clear all danmu
             */
            const val ALL = 0

            /**
             * Clear danmu sent by me
             */
            const val MINE = 1

            /**
             * Clear danmu sent by friends
             */
            const val FRIEND = 2
        }
    }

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
