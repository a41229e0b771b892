package com.pellanex.sdk.core.multimodal.api

import com.pellanex.sdk.core.model.VoiceChatIntent

/**
 * 实时语音对话回调函数.
 */
public interface IMultiVoiceChatCallback {
    /**
     * 设备与服务端建立连接回调函数
     */
    fun onOpen();
    
    /**
     * 状态改变通知.
     * @param state state 状态
     */
    fun onStateChange(state: String);
    /**
     * 音频下行数据回调函数
     * @param index index 该数据包的偏移下标
     * @param dialogId dialogId 会话id
     * @param data byte数据
     */
    fun onSpeech(index: Int,dialogId: Int,data: ByteArray);

    /**
     * ASR识别结果的回调函数
     * @param id id 会话id
     * @param finished finished 识别结果是否结束
     * @param text text 识别结果
     */
    fun onAsr(id: Int, finished: Boolean, text: String)

    /**
     * NLU识别结果的回调函数
     * @param id id 会话id
     * @param finished finished NLU识别结果是否结束
     * @param text text NLU识别结果
     */
    fun onResponse(id: Int, finished: Boolean, text: String)

    /**
     * NLU识别结果的意图回调函数
     * @param intent intent 意图对象
     * @param dialogId dialogId 会话id
     * @param rawMessage rawMessage 意图解析json数据
     */
    fun onIntent(intent: VoiceChatIntent, dialogId: Int, rawMessage: String)
    /**
     * ASR，NLU识别失败回调函数
     * @param code code 错误码
     * @param msg msg 错误描述
     */
    fun onError(code: Int, msg: String);
    /**
     * 下行音频文件保存回调函数
     * @param path path 下行音频文件路径
     */
    fun onAudioFileSave(path: String);

}
