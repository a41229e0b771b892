package com.pritezo.fitcloud.sdk.model.speech

/**
 * 语音AI接口错误
 */
enum class FcSpeechAiError {

    /**
     * 认证错误
     */
    AUTH,

    /**
     * 网络错误
     */
    NETWORK,

    /**
     * 匹配不上目标调用接口
     */
    UN_SUPPORT,

    /**
     * 生成的语音识别不出来
     */
    UNRECOGNIZED,

    /**
     * 其他错误
     */
    OTHERS;
}
