/*
 * Holds the chat model name in one volatile field, which starts at a default and never becomes
 * blank.
 */
package com.pritezo.aikit.mltcloud

/**
 * 持有当前 Chat 使用的模型类型。线程安全（@Volatile）。
 * 空白值会被忽略。
 */
internal class MltCloudKitModelTypeHolder {
    companion object {
        /**
         * Used until the first non-blank value is assigned.
         */
        const val DEFAULT_CHAT_MODEL = "deepseek"
    }

    /**
     * A blank assignment such as "  " keeps the previous value.
     */
    @Volatile
    var chatModelType: String = DEFAULT_CHAT_MODEL
        set(value) { if (value.isNotBlank()) field = value }
}
