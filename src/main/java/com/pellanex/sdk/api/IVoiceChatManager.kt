/*
 * Declares a real-time voice chat. Callers set a callback, start by voice or text, report when
 * audio playback starts and ends, and may stop or interrupt. A nested controller syncs TTS
 * playback to a Bluetooth device per dialog id, and getBluetoothDeviceHandler returns it as
 * nullable.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig

/**
 * 实时语音
 */
interface IVoiceChatManager {
    /**
     * 设置实时语音回调监听
     *
     * @param voiceChatCallback 回调监听
     */
    fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback)

    /**
     * 音频播放开始用这个
     */
    fun audioPlayStart()

    /*
        声音播放结束用这个
     */
    fun audioPlayEnd()

    /**
     * 停止、根据情况调用
     */
    fun stop()

    /**
     * 打断、根据情况调用
     */
    fun interrupt()

    /**
     * 开始语音识别
     */
    fun startVoiceChat()

    fun stopVoiceChat()

    /**
     * The config is nullable here, as in the multi-modal manager's overload.
     */
    fun startVoiceChat(config: VoiceChatStartConfig?)

    /**
     * 文本识别
     *
     * @param query   文本
     * @param isNeedTts 是否需要TTS
     */
    fun requestByText(query: String?, isNeedTts: Boolean)

    /**
     * The text query is nullable here, unlike the multi-modal interface's non-null String.
     */
    fun requestByText(query: String?, isNeedTts: Boolean, config: VoiceChatStartConfig?)

    fun setVcSpeaker(speaker: VcSpeaker?)

    fun getVcSpeakerList(iSpeakerListCallback: ISpeakerListCallback?)

    fun setTtsSpeed(ttsSpeed: Float)

    /**
     * 获取蓝牙设备控制器对象，用来同步TTS播放数据到蓝牙设备
     *
     * @return IBluetoothDeviceController对象
     */
    fun getBluetoothDeviceHandler(): IBluetoothDeviceController?

    interface IBluetoothDeviceController {
        fun startVoiceChat()

        fun startVoiceChat(config: VoiceChatStartConfig?)

        /**
         * 同步播放Tts到设备
         *
         * @param dialogId 对话id
         */
        fun syncPlayTtsToDevice(dialogId: Int)

        /**
         * 同步停止播放TTs
         */
        fun syncStopPlayTtsToDevice(dialogId: Int)

        // Takes a dialog id, unlike the outer interface's parameterless stopVoiceChat.
        fun stopVoiceChat(dialogId: Int)
    }
}
