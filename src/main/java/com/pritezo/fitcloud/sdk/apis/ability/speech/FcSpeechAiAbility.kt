package com.pritezo.fitcloud.sdk.apis.ability.speech

import com.pritezo.fitcloud.sdk.model.speech.FcChatTranslateMode
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiError
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiSDK
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.model.speech.FcTranslateLang

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.io.File

/**
 * Chat, ask, dial, translate and record text all stream in chunks. isComplete false means more
 * text follows and should be appended, and true marks the last chunk. The deprecated
 * setAiSDKInitResult overload only swaps its arguments and forwards, returning the same
 * Completable. In the newer form aiSDK defaults to null, so success can be reported without naming
 * an SDK.
 */
interface FcSpeechAiAbility {

    /**
     * 是否支持语音Ai功能
     */
    val isSupport: Boolean

    /**
     * Ai助手对话
     */
    val chat: Chat

    /**
     * Ask功能
     */
    val ask: Ask

    /**
     * 表盘功能
     */
    val dial: Dial

    /**
     * 翻译功能
     */
    val translate: Translate

    /**
     * 语音场景会话
     */
    val session: Session

    /**
     * 推荐的Ai SDK。
     */
    val suggestAiSDKs: List<FcSpeechAiSDK>

    /**
     * 切换SDK/初始化回调，当你初始化Ai后调用。
     *
     * @param initSuccess 是否初始化成功
     */
    @Deprecated("Use setAiSDKInitResult(success, aiSDK) instead", ReplaceWith("setAiSDKInitResult(initSuccess, sdk)"))
    fun setAiSDKInitResult(sdk: FcSpeechAiSDK, initSuccess: Boolean) = setAiSDKInitResult(initSuccess, sdk)

    /**
     * 切换SDK/初始化回调，当你初始化Ai后调用。
     *
     * @param success 是否初始化成功
     */
    fun setAiSDKInitResult(success: Boolean, aiSDK: FcSpeechAiSDK? = null): Completable

    /**
     * 观察语音AI消息
     */
    fun observeMessage(): Observable<FcSpeechAiMessage>

    /**
     *  Ai Chat
     */
    interface Chat {
        /**
         *  Whether the device supports text Ai
         */
        val isSupportText: Boolean

        /**
         * 发送问题，
         * @param text 文本问题
         * @param isComplete 是否结束,文本问题的含义参考 [FcSpeechAiMessage.TextQuestion]
         */
        fun sendTextQuestion(text: String, isComplete: Boolean): Completable

        /**
         * 发送答案，参考[FcSpeechAiMessage.TextAnswer]
         * @param text 文本答案
         * @param isComplete 是否是答案的结尾，AI流式返回，则false，这时数据应该被拼接，直接AI返回数据结束，则true
         */
        fun sendTextAnswer(text: String, isComplete: Boolean): Completable


        /**
         * 发送错误信息，参考[FcSpeechAiMessage.Error]
         * @param type 错误类型
         * @param text 错误信息
         */
        fun sendError(type: FcSpeechAiError, text: String): Completable

    }

    /**
     * 录音
     */
    val record: Record

    /**
     * Ai播放器
     */
    val player: Player

    /**
     * 仅应用于询问模式下的数据流向
     */
    interface Ask {
        /**
         * 发送问题，
         * @param text 文本问题
         * @param isComplete 是否结束
         */
        fun sendTextQuestion(text: String, isComplete: Boolean): Completable

        /**
         * 发送答案，
         * @param text 文本答案
         * @param isComplete 是否结束
         */
        fun sendTextAnswer(text: String, isComplete: Boolean): Completable

        /**
         * 发送错误信息，参考[FcSpeechAiMessage.Error]
         * @param type 错误类型
         * @param text 错误信息
         */
        fun sendError(type: FcSpeechAiError, text: String): Completable

    }

    /**
     * sendText streams text chunks with isComplete. sendImage returns an Observable of Int rather
     * than a Completable, so subscribers may receive several values before it completes.
     */
    interface Dial {

        /**
         * 发送文本型表盘数据
         * @param text 表盘数据
         * @param isComplete 数据是否完整
         */
        fun sendText(text: String, isComplete: Boolean): Completable


        /**
         * 发送图片表盘数据
         * @param file 图片文件地址
         */
        fun sendImage(file: File): Observable<Int>

        /**
         * 发送错误信息
         * @param type 错误类型
         * @param text 错误信息
         */
        fun sendError(type: FcSpeechAiError, text: String): Completable
    }

    /**
     * Source and target text are sent through separate calls, each with its own isComplete flag.
     * lang is read as a property, not passed per call. Errors and TTS readiness have their own
     * methods, separate from the text streams.
     */
    interface Translate {
        /**
         * 当前翻译的双方语言
         */
        val lang: FcTranslateLang?

        /**
         * 开始翻译一个聊天会话
         * @param mode 翻译模式
         */
        fun startChatTranslate(mode: FcChatTranslateMode): Completable

        /**
         * 结束翻译
         */
        fun stopChatTranslate(): Completable

        /**
         * 发送源文本
         * @param text 翻译文本
         * @param isComplete 是否结束
         */
        fun sendTextSource(text: String, isComplete: Boolean): Completable

        /**
         * 发送翻译的文本
         * @param text
         * @param isComplete 是否结束
         */
        fun sendTextTarget(text: String, isComplete: Boolean): Completable

        /**
         * 发送错误信息
         * @param type 错误类型
         * @param text 错误信息
         */
        fun sendError(type: FcSpeechAiError, text: String): Completable

        /**
         * 发送TTS准备就绪信息
         */
        fun sendTtsReady(): Completable
    }


    /**
     * The one-argument createAppSession forwards with a null source. activeSession returns a
     * non-null session. App-initiated and device-initiated scenes are checked separately, so a
     * scene may be allowed in one and not the other.
     */
    interface Session {
        /**
         * 创建APP发起的语音场景会话
         * @param scene 场景类型
         */
        fun createAppSession(scene: FcSpeechSession.Scene): FcSpeechSession? = createAppSession(scene, null)

        /**
         * 创建APP发起的语音场景会话
         * @param scene 场景类型
         * @param source 会话来源
         */
        fun createAppSession(
            scene: FcSpeechSession.Scene,
            source: FcSpeechSession.Source?
        ): FcSpeechSession?

        /**
         * 当前活动的会话
         */

        fun activeSession(): FcSpeechSession?


        /**
         * 观察设备发起的语音场景会话
         */
        fun observeDeviceSession(): Observable<FcSpeechSession>

        /**
         * 检查当前 Session 是否支持的场景，
         */
        fun isSupportAppScene(scene: FcSpeechSession.Scene): Boolean


        /**
         * 检查当前 Session 是否支持的场景，
         */
        fun isSupportDeviceScene(scene: FcSpeechSession.Scene): Boolean
    }

    /**
     * 录音接口
     */
    interface Record {
        /**
         * 是否支持文本
         */
        val isSupportText: Boolean

        /**
         * 是否支持录音暂停
         */
        val isSupportPause: Boolean

        /**
         * 当前录音状态
         */
        val isPaused: Boolean

        /**
         * This is a Long count of milliseconds. lang below is nullable, so callers must handle a
         * missing language byte.
         */
        val durationMs: Long

        /**
         * 录音语言
         */
        val lang: Byte?

        /**
         * 录音暂停
         */
        fun pause(): Completable

        /**
         * 恢复录音
         */
        fun resume(): Completable

        /**
         * 发送录音文本
         */
        fun sendTextSource(text: String, isComplete: Boolean): Completable
    }

    /**
     * sampleRate and channels are given once to start, not per write, so every pcm chunk is raw
     * bytes in that format. isFinal marks the last chunk. isSupport is checked per scene.
     */
    interface Player {
        /**
         * 是否支持该场景的音频播放
         */

        fun isSupport(scene: FcSpeechSession.Scene): Boolean
        /**
         * 开始播放
         */
        fun start(sampleRate: Int, channels: Int)

        /**
         * 停止播放
         */
        fun stop()

        /**
         * 写入音频数据
         */
        fun write(pcm: ByteArray, isFinal: Boolean)
    }
}
