/*
 * Declares a chat session driven by voice, text or image input. Callers register an
 * IVoiceChatCallback and choose single-turn or multi-turn mode. They then start by voice, text, or
 * image plus text, and report when audio playback ends.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig

interface IMultiModalChatManager {

    /**
     * 设置多轮对话和单论对话
     * true：多轮、false：单轮
     */
    fun setMultiMode(multiMode: Boolean)

    /**
     *  设置语音识别结果回调和语音合成
     */
    fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback)

    /*
     *  启动对话
     */
    fun startVoiceChat()
    /**
     * The config is nullable, so callers may start without a VoiceChatStartConfig.
     */
    fun startVoiceChat(config: VoiceChatStartConfig?)

    /*
     * 通过文本请求
     */
    fun requestByText(query: String)
    fun requestByText(query: String, config: VoiceChatStartConfig?)
    /**
     * This is the widest text overload, taking both the TTS flag and a nullable config.
     */
    fun requestByText(query: String, isNeedTts: Boolean, config: VoiceChatStartConfig?)
    fun requestByText(query: String, isNeedTts: Boolean)

    /**
     *   打断响应
     */
    fun interrupt()

    /**
     * 音频播放结束
     */
    fun audioPlayEnd(dialogId: Int)
    fun audioPlayEnd()

    /**
     *  准备上传图片
     */
    fun prepareUploadImage()

    /*
     * 图片数据
     */
    fun fireImageData(bytes: ByteArray)

    /*
     * 通过图片和文本请求
     */
    fun recognizeImageByText(query: String, bytes: ByteArray)
    /**
     * Adds an isNeedFinishSession flag to the image-plus-text request.
     */
    fun recognizeImageByText(query: String, bytes: ByteArray, isNeedFinishSession: Boolean)

    fun getVcSpeakerList(callback: ISpeakerListCallback?)

    fun setTtsSpeed(ttsSpeed: Float)

    fun stopVoiceChat()

    fun setVcSpeaker(speaker: VcSpeaker?)
}
