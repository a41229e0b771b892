/*
 * Lists the speech SDK kinds as a plain enum without integer codes.
 */
package com.pritezo.fitcloud.sdk.model.speech

/**
 * 语音SDK类型
 */
enum class FcSpeechAiSDK {

    STAR_BURST,

    MLT_CLOUD,

    EYE_EAR;
}
