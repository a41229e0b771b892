package com.pritezo.fitcloud.sdk.model.speech

import com.pritezo.fitcloud.sdk.exception.FcException
import io.reactivex.rxjava3.core.Observable

/**
 * 语音通信Session
 */
interface FcSpeechSession {

    /**
     * 使用场景
     */
    val scene: Scene

    /**
     * 此次Session的状态，true为正在交互connect中/false无语音/非语音通信状态
     * */
    val isActive: Boolean

    /**
     * 语音数据来源
     */
    val source: Source

    /**
     * 语音数据发起来源
     */
    val origin: Origin

    /**
     * 语音数据格式
     */
    val format: Format?

    /**
     * 根据设备传输的语音数据
     */
    fun audio(): Observable<ByteArray>

    /**
     * 设置Session释放原因
     */
    fun release(reason: Reason = Reason.NONE)


    /**
     * 语音使用场景
     */
    enum class Scene(val value: Int) {

        /**
         * 语音聊天（Speech To Text）
         */
        CHAT(0),

        /**
         * 语音记事
         */
        RECORD(1),

        /**
         * 语音通话记录
         */
        CALL_RECORD(2),

        /**
         * 语音翻译
         */
        TRANSLATE(3),

        /**
         * 语音打车
         */
        TAXI(4),

        /**
         * 语音拨号
         */
        DIAL(5),

        /**
         * AI问答
         */
        ASK(6),

        /**
         * 聊天翻译 - 自己说话，对方听 工作状态想象为左麦收，右喇叭放
         * 可以与场景： [CHAT_TRANSLATE_PEER] 并存
         */
        CHAT_TRANSLATE_SELF(7),

        /**
         * 聊天翻译 - 自己听，对方说话 工作状态想象为左喇叭，右麦收
         * 可以与场景： [CHAT_TRANSLATE_SELF] 并存
         */
        CHAT_TRANSLATE_PEER(8);
    }

    /**
     * 语音来源
     */
    enum class Source {

        /**
         * 手机麦克风
         */
        PHONE_MIC,

        /**
         * 设备录音
         */
        DEVICE_CMD,

        /**
         * 设备经过SCO录音
         */
        DEVICE_SCO;
    }

    /**
     * 语音发起来源（端）
     * 区别于 [Source]，针对APP侧的设计
     */
    enum class Origin {

        /**
         * 语音来源于设备 (适配语音电话等)
         */
        DEVICE,

        /**
         * 通过APP录音 (主动调起录音场景，语音转文字)
         */
        APP;
    }

    /**
     * 语音数据格式
     */
    sealed class Format {

        /**
         * PCM has no parameters, so one shared instance serves every session.
         */
        object PCM : Format()

        /**
         * @param frameSize How much time a single Opus packet represents, in ms, must be positive
         */
        class OPUS(val frameSize: Int) : Format() {
            /**
             * The duration is checked once, at construction, so every OPUS instance holds a
             * positive frame size.
             */
            init {
                if (frameSize <= 0) {
                    // OPUS(20) is accepted, while OPUS(0) or OPUS(-5) throws, with no message.
                    throw IllegalArgumentException()
                }
            }
        }
    }

    /**
     * 语音停止原因
     */
    enum class Reason(val value: Int) {

        /**
         * This is the default passed to release() when no reason is given.
         */
        NONE(0),

        /**
         * 存储错误
         */
        ERROR_STORAGE(1),

        /**
         * 权限错误
         */
        ERROR_PERMISSION(2),

        /**
         * 255 is the largest unsigned byte value, the same as ERROR_UNKNOWN below.
         */
        UNKNOWN(255);
    }

    /**
     * 语音停止异常
     */
    class Exception(val errorCode: Int, message: String? = null) : FcException(message) {
        /**
         * errorCode is a plain Int. Codes 252 to 255 sit at the top of the byte range, apart from
         * the low device-side codes.
         */
        companion object {

            /**
             * This matches Reason.NONE, which also uses 0.
             */
            const val ERROR_NONE = 0

            const val ERROR_BATTERY = 1

            const val ERROR_INCOMING = 2

            const val ERROR_CONFLICT = 252

            const val ERROR_DISCONNECTED = 253

            const val ERROR_STATE = 254

            const val ERROR_UNKNOWN = 255

        }
    }
}
