/*
 * Gives each chat translation mode an integer code from 1 to 3, with 0 held apart for exiting.
 */
package com.pritezo.fitcloud.sdk.model.speech

/**
 * 聊天翻译模式
 */
enum class FcChatTranslateMode(val value: Int) {
    /**
     * 面对面模式
     */
    FACE_TO_FACE(1),

    /**
     * 私密模式
     */
    PRIVATE(2),

    /**
     * 便携模式
     */
    PORTABLE(3);

    companion object {
        /**
         * 退出聊天翻译
         */
        const val VALUE_EXIT = 0
    }
}
