package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

/**
 * Common error codes of the AI features.
 */
enum class FcAICommonErrorCode(val code: Int) {
    /** Unknown error */
    UNKNOWN(-1),

    /** SDK not initialized */
    SDK_NOT_INITIALIZED(1),

    /** Device not registered */
    DEVICE_NOT_REGISTERED(2),

    /** Device prohibited */
    DEVICE_PROHIBITED(3),

    /** Channel prohibited */
    CHANNEL_PROHIBITED(4),

    /** Service not enabled */
    SERVICE_NOT_ENABLED(5),

    /** Invalid parameter */
    INVALID_PARAMETER(6),

    /** Bad server response */
    BAD_SERVER_RESPONSE(7),

    /** Server internal error */
    SERVER_INTERNAL_ERROR(8),

    /** Task timeout */
    TASK_TIMEOUT(9),

    /** AI photo generation failed */
    AI_PHOTO_GENERATION_FAILED(10),

    /** Content intercepted due to profanity */
    CONTENT_INTERCEPTED_DUE_TO_PROFANITY(11),

    /** Content intercepted due to copyright */
    CONTENT_INTERCEPTED_DUE_TO_COPYRIGHT(12),

    /** Content intercepted due to other reason */
    CONTENT_INTERCEPTED_DUE_TO_OTHER_REASON(13),

    /** Reference image format not satisfied */
    REFERENCE_IMAGE_FORMAT_NOT_SATISFIED(14),

    /** Recognize failed */
    RECOGNIZE_FAILED(15),

    /** Audio file save failed */
    AUDIO_FILE_SAVE_FAILED(16),

    /** Details message needs to be checked */
    NEED_TO_CHECK_DETAILS_MESSAGE(17),

    /** Internet connection is offline */
    INTERNET_CONNECTION_OFFLINE(9999);

    companion object {
        /**
         * Returns null, not UNKNOWN, for a code missing from this list, so fromCode(18) is null
         * while fromCode(-1) is UNKNOWN. Each call scans a fresh values() array, and if codes were
         * duplicated the first declared match would win.
         */
        fun fromCode(code: Int): FcAICommonErrorCode? = values().firstOrNull { it.code == code }
    }
}
