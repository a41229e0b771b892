package com.pritezo.fitcloud.sdk.model.speech

/**
 * 语音通信Message消息体
 */
data class FcSpeechAiMessage(

    /**
     * 消息ID
     * [Type]
     */
    val type: Int,

    /**
     * 消息内容
     */
    val data: Any? = null,

    ) {

    /**
     * SOURCE retention keeps this marker out of compiled output, so it only guides readers and
     * lint.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type {
        /**
         * Nothing checks a type against this list, so each code must stay unique.
         */
        companion object {

            /**
             * 同步翻译状态
             */
            const val TRANSLATE_PLAYER_STATE = 302

            /**
             * SDK STAR ASK 生成回复ID
             * ASK问答生成回复消息
             */
            const val ASK_GENERATE_ANSWER = 601

            /**
             * SDK STAR ASK 切换模式ID
             * ASK问答模式切换
             */
            const val ASK_SWITCH_MODEL = 602

            /**
             * SDK STAR DIAL 生成AI表盘图片
             */
            const val DIAL_GENERATE_IMAGE = 501

            /**
             * SDK STAR DIAL 生成AI表盘效果
             */
            const val DIAL_GENERATE_DIAL = 502

            /**
             * SDK STAR TO CLOSE
             * 关闭当前场景
             */
            const val SCENE_EXIT = 10001
        }
    }
}
