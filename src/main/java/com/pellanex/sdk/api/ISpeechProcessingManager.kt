package com.pellanex.sdk.api

import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType

/**
 * Every startAsrByAudio and startTranslateByAudio overload takes codec and format as plain strings
 * and the Opus package sizes as plain Ints, so nothing in the types checks them against each
 * other. The package sizes appear only in overloads that also take codec. The sessionId taken by
 * some startTranslateByAudio overloads is an Int, like the one passed to bindAudioRecorder and
 * stopRecoder(sessionId).
 */
interface ISpeechProcessingManager {

    /**
     * 音频流转文本语音识别（ASR），提交音频流进行识别。
     * @param speechProcessingCallback 语音识别结果
     */
    fun startAsrByAudio(speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 音频流转文本语音识别（ASR），提交音频流进行识别。
     * @param isNeedTts 是否需要TTS
     * @param tTsFormat TTS 的格式
     * @param ttsSpeaker TTS语音的发放
     * @param speechProcessingCallback 语音识别结果
     */
    fun startAsrByAudio(isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 音频流转文本语音识别（ASR），提交音频流进行识别。
     * @param isNeedTts 是否需要TTS
     * @param tTsFormat TTS 的格式
     * @param ttsSpeaker TTS语音的发放
     * @param codec 编码格式
     * @param opusInputPackageSize 输入opus的包长度
     * @param opusOutputPackageSize 输出opus的包长度
     * @param speechProcessingCallback 语音识别结果
     */
    fun startAsrByAudio(isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 音频流转文本语音识别（ASR），提交音频流进行识别。
     * @param isNeedTts 是否需要TTS
     * @param language 语音识别语言
     * @param tTsFormat TTS 的格式
     * @param ttsSpeaker TTS语音的发放
     * @param speechProcessingCallback 语音识别结果
     */
    fun startAsrByAudio(isNeedTts: Boolean,language: LanguageType, tTsFormat: TTsFormat, ttsSpeaker: String?, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 音频流转文本语音识别（ASR），提交音频流进行识别。
     * @param isNeedTts 是否需要TTS
     * @param language 语音识别语言
     * @param tTsFormat TTS 的格式
     * @param ttsSpeaker TTS语音的发放
     * @param codec 编码格式
     * @param opusInputPackageSize 输入opus的包长度
     * @param speechProcessingCallback 语音识别结果
     */
    fun startAsrByAudio(isNeedTts: Boolean,language: LanguageType, tTsFormat: TTsFormat, ttsSpeaker: String?, codec: String, opusInputPackageSize: Int,opusOutputPackageSize:Int, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 音频流转文本语音识别（ASR），提交音频流进行识别。
     * @param isNeedTts 是否需要TTS
     * @param language 语音识别语言
     * @param tTsFormat TTS 的格式
     * @param ttsSpeaker TTS语音的发放
     * @param format 音频格式
     * @param codec 编码格式
     * @param opusInputPackageSize 输入opus的包长度
     * @param speechProcessingCallback 语音识别结果
     */
    fun startAsrByAudio(isNeedTts: Boolean,language: LanguageType, tTsFormat: TTsFormat, ttsSpeaker: String?, format: String, codec: String, opusInputPackageSize: Int,opusOutputPackageSize:Int, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 绑定音频录制器
     * @param sessionId 会话id
     * @param recorder 音频录制器
     */
    fun bindAudioRecorder(sessionId: Int, recorder: BaseAudioRecorder)

    /**
     * 停止录音
     * @param sessionId 会话id
     */
    fun stopRecoder(sessionId: Int)

    /**
     * 停止录音
     */
    fun stopRecoder()

    /**
     * 语音翻译。提交音频流进行语音识别并翻译。
     * @param fromLanguage 源语言
     * @param toLanguage 目标语言
     * @param speechProcessingCallback 语音识别及翻译结果
     */
    fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 语音翻译。提交音频流进行语音识别并翻译。
     * @param fromLanguage 源语言
     * @param toLanguage 目标语言
     * @param isNeedTts 是否需要TTS
     * @param tTsFormat TTS语音的格式
     * @param ttsSpeaker TTS语音发放
     * @param speechProcessingCallback 语音识别及翻译结果
     */
    fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType, isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 语音翻译。提交音频流进行语音识别并翻译。
     * @param fromLanguage 源语言
     * @param toLanguage 目标语言
     * @param isNeedTts 是否需要TTS
     * @param tTsFormat TTS语音的格式
     * @param ttsSpeaker TTS语音发放
     * @param codec 编码格式
     * @param opusInputPackageSize 输入opus的包长度
     * @param speechProcessingCallback 语音识别及翻译结果
     */
    fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType, isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, codec: String, opusInputPackageSize: Int,opusOutputPackageSize:Int, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 语音翻译。提交音频流进行语音识别并翻译。
     * @param fromLanguage 源语言
     * @param toLanguage 目标语言
     * @param isNeedTts 是否需要TTS
     * @param tTsFormat TTS语音的格式
     * @param ttsSpeaker TTS语音发放
     * @param format 音频格式
     * @param codec 编码格式
     * @param opusInputPackageSize 输入opus的包长度
     * @param speechProcessingCallback 语音识别及翻译结果
     */
    fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType, isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int,speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 语音翻译。提交音频流进行语音识别并翻译。
     * @param sessionId 会话id
     * @param fromLanguage 源语言
     * @param toLanguage 目标语言
     * @param speechProcessingCallback 语音识别及翻译结果
     */
    fun startTranslateByAudio(sessionId: Int, fromLanguage: LanguageType, toLanguage: LanguageType, isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * 语音翻译。提交音频流进行语音识别并翻译。
     * @param sessionId 会话id
     * @param fromLanguage 源语言
     * @param toLanguage 目标语言
     * @param isNeedTts 是否需要TTS
     * @param tTsFormat TTS语音的格式
     * @param ttsSpeaker TTS语音发放
     * @param format 音频格式
     * @param codec 编码格式
     * @param opusInputPackageSize 输入opus的包长度
     * @param speechProcessingCallback 语音识别及翻译结果
     */
    fun startTranslateByAudio(sessionId: Int, fromLanguage: LanguageType, toLanguage: LanguageType, isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?, format: String, codec: String, opusInputPackageSize: Int,  opusOutputPackageSize: Int,speechProcessingCallback: ISpeechProcessingCallback)


    /**
     * 文本语音合成（TTS）。提交文本信息进行语音合成。
     * @param companyId 公司id
     * @param text 文本
     * @param reqId 请求协同id
     * @param speedRatio 语速
     * @param voiceType 音色
     * @param encoding 编码格式
     * @param textToSpeechCallback 语音合成结果
     */
    fun textToSpeech(companyId: String, text: String, reqId: String, speedRatio: Float, voiceType: String, encoding: String?, textToSpeechCallback: ITextToSpeechCallback?)

    /**
     * 设置语音处理结果回调
     */
    fun setSpeechProcessingCallback(speechProcessingCallback: ISpeechProcessingCallback)

    /**
     * These setters all return Unit, so a caller gets no direct sign of whether a value was
     * accepted. Their signatures do not say whether a change reaches a session already started or
     * only later ones.
     */
    fun setLlmTranslate(llmTranslate: Boolean)
    fun enableSpeakerSeparate(enableSpeakerSeparate: Boolean)
    /**
     * The speaker is set per sessionId here as a type string plus an id string. The per-call
     * overloads instead take a single ttsSpeaker string.
     */
    fun setTtsSpeakerForSession(sessionId: Int, ttsSpeakerType: String?, ttsSpeakerId: String?)
    /**
     * The speed is a Float, the same type used by setTtsSpeed in both chat managers and by
     * ttsSpeed in startDeviceRecord.
     */
    fun setTtsSpeed(ttsSpeed: Float)
    fun setTtsSampleRate(ttsSampleRate: Int)

    /**
     * The three split requests report only through ISplitRequestCallback and return nothing
     * themselves.
     */
    fun extracTraveInfoByText(text: String?, callback: ISplitRequestCallback?)
    fun translateByTextWithSplit(text: String?, language: LanguageType?, targetLanguage: LanguageType?, callback: ISplitRequestCallback?)
    fun summaryByTextWithSplit(text: String?, callback: ISplitRequestCallback?)
    /**
     * This takes no argument, so it cannot name one request when several split requests have been
     * started.
     */
    fun cancelSplitRequest()

    /**
     * This nested interface shares its simple name with
     * IVoiceChatManager.IBluetoothDeviceController, but the two are different types. A file that
     * uses both must qualify them by their outer interface.
     */
    interface IBluetoothDeviceController {
        /**
         * 录制蓝牙设备声音
         * @param type 声道
         */
        fun startDeviceRecorder(type: Int)

        // type is the channel, as in the single-argument form. savePath gives the file the
        // recording goes to.
        fun startDeviceRecorder(type: Int, savePath: String)

        /**
         * 停止录制蓝牙设备
         */
        fun stopDeviceRecorder(type: Int)

        /**
         * 设置录制通话的声道
         */
        fun setCallChannelCount(channelCount: Int)

        /**
         * 设置录制蓝牙设备并且翻译
         * @param type 声道
         * @param isTranslate 是否翻译
         * @param fromLanguage 源语言
         * @param toLanguage 目标语言
         * @param isTTs 是否返回语音合成
         * @param tTsFormat TTs语音的格式
         * @param tTsType TTs类型
         * @param ttsSpeed TTs语速
         * @param savePath 文件路径
         */
        fun startDeviceRecord(type: Int, isTranslate: Boolean, fromLanguage: LanguageType?, toLanguage: LanguageType?, isTTs: Boolean, tTsFormat: TTsFormat?, tTsType: TTsType?, ttsSpeed: Float, savePath: String?)

        /**
         * 设置实时语音同传的语言
         * @param fromLanguage 源语言
         * @param toLanguage 目标语言
         */
        fun setDeviceTranslateLanguage(fromLanguage: LanguageType?, toLanguage: LanguageType?)

        /**
         * 设置左右声道的语言翻译语言
         * @param leftFrom 左声道源语言
         * @param leftTo 左声道目标语言
         * @param rightFrom 右声道源语言
         * @param rightTo 右声道目标语言
         */
        fun setTranslateLanForChannels(leftFrom: LanguageType?, leftTo: LanguageType?, rightFrom: LanguageType?, rightTo: LanguageType?)

        /**
         * 设置 Opus 解码器
         */
        fun setOpusDecoder(opusDecoder: BaseOpusDecoder)

        // Unlike the startTranslateByAudio overloads, this takes no callback and no TTS settings,
        // only the two languages.
        fun startA2DPTranslate(fromLanguage: LanguageType?, toLanguage: LanguageType?)

        // This takes no channel type, unlike stopDeviceRecorder(type).
        fun stopA2DPTranslate()

        /**
         * 设置蓝牙设备是否生成录制文件
         */
        fun setDeviceRecordFileSaveEnabled(enabled: Boolean)

        /**
         * 是否设置蓝牙设备生成录制
         */
        fun isDeviceRecordFileSaveEnabled(): Boolean
    }

    /**
     * 获取蓝牙控制器设备
     */
    fun getBluetoothDeviceHandler(): IBluetoothDeviceController
}
