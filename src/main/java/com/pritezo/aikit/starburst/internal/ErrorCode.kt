/*
 * Collects the integer codes compared against the code argument of the StarBurst SDK error
 * callbacks, grouped as common and ASR errors. It also decides which ASR codes the audio and chat
 * abilities treat as ignorable warnings rather than stream failures.
 */
package com.pritezo.aikit.starburst.internal

object ErrorCode {

    /**
     * Returns true if this is an asr warning, that can be ignored.
     */
    fun isAsrWarning(code: Int): Boolean {
        // Only 6400, 30004 and 30005 count as warnings. For these, InternalAiAudioAbility and
        // InternalAiChatAbility log the error without failing the stream. Every other code,
        // including zero and the negative network codes, returns false.
        return when (code) {
            ASR_UNRECOGNIZE_FAIL,
            ASR_SEND_ERROR,
            ASR_NETWORK_DISCONNECTED,
            -> true
            else -> false
        }
    }

    //////////////////////////////////////////////////
    // Common Error
    ///////////////////////////////////////////////////

    /**
     * 网络连接错误
     */
    const val ASR_NETWORK_DISCONNECTED = 30005

    /**
     * socket接受超时
     */
    const val NETWORK_SOCKET_TIMEOUT = -1001

    const val UNAUTHORIZED = -1002

    /**
     * 过于频繁的请求
     */
    const val DUPLICATE_REQUEST = 1001

    /**
     * 传入的数据为空
     */
    const val EMPTY_REQUEST = 1000

    /**
     * 服务余额不足
     */
    const val SERVICE_INSUFFICIENT = 4001

    //////////////////////////////////////////////////
    // Asr Error
    ///////////////////////////////////////////////////

    /**
     * 音频数据解码错误
     */
    const val ASR_DATA_DECODE_FAIL = 6201

    /**
     * 音频文件发送失败
     */
    const val ASR_DATA_SEND_FAIL = 6202

    /**
     * 消息回复事件错误
     */
    const val ASR_MSG_FORMAT_ERROR = 6000

    /**
     * 回复消息类型错误
     */
    const val ASR_MSG_TYPE_ERROR = 6001

    /**
     * 启动无法识别
     */
    const val ASR_START_FAIL = 6101

    /**
     * 重复开始识别
     */
    const val ASR_REPEAT_START = 6102

    /**
     * 空的短链接
     */
    const val ASR_NULL_VOLC_CONNECTION = 6103

    /**
     * 结束识别失败
     */
    const val ASR_STOP_FAIL = 6104

    /**
     * ASR识别失败，属于可忽略错误
     */
    const val ASR_UNRECOGNIZE_FAIL = 6400

    /**
     * ASR发送失败
     */
    const val ASR_SEND_ERROR = 30004
}
