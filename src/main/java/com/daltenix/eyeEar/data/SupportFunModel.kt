/*
 * Holds feature flags as nullable Ints that Gson reads from JSON, and exposes internal Boolean
 * getters that count a feature as supported only when its flag equals 1. The Boolean getters
 * derive from the stored flags on each read and keep no separate state.
 */
package com.daltenix.eyeEar.data

import com.google.gson.annotations.SerializedName

// 支持的功能模型
data class SupportFunModel(
    val mutilmodel: Int? = null, //多模型切换
    val asr: Int? = null, // 语音识别（语音转文字）
    val tts: Int? = null, //tts 语音合成
    val simultaneous: Int? = null, // 同声传译
    val meetingSummary: Int? = null, // 会议纪要
    val imageRecognition: Int? = null, // 图片识别
    val imageTranslation : Int? = null, //拍照翻译
    val face2face: Int? = null, // 面对面翻译
    val ai: Int? = null,

    @SerializedName("video_call")
val videoCall: Int? = null // 视频通话
) {
    /**
     * Each getter compares with 1, so null, 0 or any other value such as 2 reads as unsupported; a
     * missing key therefore gives false.
     */
    internal val isSupportMutilModel: Boolean
        get() = mutilmodel == 1
    internal val isSupportAsr: Boolean
      get() = asr == 1
    internal val isSupportTts: Boolean
        get() = tts == 1
    internal val isSupportSimultaneous: Boolean
        get() = simultaneous == 1
    internal val isSupportMeetingSummary: Boolean
        get() = meetingSummary == 1
    internal val isSupportImageRecognition: Boolean
        get() = imageRecognition == 1
    internal val isSupportImageTranslation: Boolean
        get() = imageTranslation==1
    internal val isSupportFace2face: Boolean
        get() = face2face == 1
    /**
     * videoCall, read from the key video_call, has no Boolean getter here.
     */
    internal val isSupportAi: Boolean
        get() = ai == 1
}
