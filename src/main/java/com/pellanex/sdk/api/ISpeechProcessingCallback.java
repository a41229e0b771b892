package com.pellanex.sdk.api;

import com.pellanex.sdk.core.asr.AsrRes;

/**
 * 语音处理回调接口
 * 定义语音转写、识别等过程中的各种回调事件
 */
public interface ISpeechProcessingCallback {
    /**
     * 停止事件回调
     * 在语音处理停止时触发
     */
    void onStop(String sessionId);

    /**
     * 语音识别结果回调
     *
     * @param asrRes 语音识别结果对象
     */
    void onRecognizeText(AsrRes asrRes);

    /**
     * 翻译结果回调
     *
     * @param asrRes 翻译结果对象
     */
    void onTranslateText(AsrRes asrRes);

    /**
     * TTS语音合成结果回调
     *
     * @param status 合成状态
     * @param data 合成的音频数据
     * @param length 音频数据长度
     * @param text 合成的文本
     */
    void onTtsResult(int status, byte[] data, int length, String text);

    /**
     * 最后一个语音包回调
     * 在处理完所有语音后触发
     */
    void onLastPackage();

    /**
     * 说话人分离结果回调
     *
     * @param asrRes 分离结果对象
     */
    void onSpeakerResult(AsrRes asrRes);

    /**
     * 错误回调
     *
     * @param errorCode 错误码
     * @param message 错误消息
     */
    void onError(int errorCode, String message);

    /**
     * 当音频会话关闭时回调
     */
    void onClose();

    /**
     * 语音录制回调
     * 用于获取录制的音频数据
     *
     * @param data 录制的音频数据
     */
    void onVoiceRecord(byte[] data);

    /**
     * 录音文件保存回调
     * 通知录音文件已保存
     *
     * @param path 录音文件路径
     */
    void onFileSaved(String path);

    /**
     * 双通道回调：流式语音识别结果。
     *
     * @param channel 通道号
     * @param asrRes  语音识别结果对象
     */
    default void onStereoRecognizeText(int channel, AsrRes asrRes) {}

    /**
     * 双通道回调：翻译结果。
     *
     * @param channel 通道号
     * @param asrRes  翻译结果对象
     */
    default void onStereoTranslateText(int channel, AsrRes asrRes) {}

    /**
     * 双通道回调：说话人结果。
     *
     * @param channel 通道号
     * @param asrRes  语音识别结果对象
     */
    default void onStereoSpeakerResult(int channel, AsrRes asrRes) {}

    /**
     * 双通道回调：TTS 语音合成结果。
     *
     * @param channel 通道号
     * @param status  合成状态
     * @param data    合成的音频数据
     */
    default void onStereoTtsResult(int channel, int status, byte[] data) {}

    /**
     * 音频强度数据回调。
     *
     * @param type    强度数据类型
     * @param nodes1d 强度数据
     */
    default void onIntensityData(int type, float[][] nodes1d) {}
}
