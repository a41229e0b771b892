/*
 * Tags which AI feature an error belongs to, coded 0 to 2.
 */
package com.pritezo.fitcloud.sdk.apis.ability.spec

enum class FcAiErrorType(val code: Int) {
    //错误只跟AI对话有关
    ERROR_TYPE_AI_CHAT(0),
    //错误只跟AI语音识别有关
    ERROR_TYPE_AI_ASR(1),
    //错误只跟AI图片有关
    ERROR_TYPE_AI_AIGC(2);
}
