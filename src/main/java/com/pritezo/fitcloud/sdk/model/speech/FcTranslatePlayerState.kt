/*
 * Maps translation player states to integer codes and decodes them from raw bytes.
 */
package com.pritezo.fitcloud.sdk.model.speech

/**
 * 同步翻译-状态同步
 */
enum class FcTranslatePlayerState(val value: Int) {

    /**
     * 停止
     */
    STOP(0),

    /**
     * 开始
     */
    START(1),

    /**
     * 暂停
     */
    PAUSE(2),

    /**
     * 恢复
     */
    RESUME(3),
    ;

    companion object {

        fun fromBytes(bytes: ByteArray?): FcTranslatePlayerState? {
            // Uses only the first byte, unsigned: 0xFF gives 255, which falls back to START; null
            // or empty input gives null.
            return if (bytes == null || bytes.isEmpty()) null else fromValue(bytes[0].toInt() and 0xFF)
        }

        /**
         * 未知值时返回 [START]
         */
        fun fromValue(value: Int): FcTranslatePlayerState {
            return values().firstOrNull { it.value == value } ?: START
        }
    }
}
