package com.pellanex.sdk.api;

import com.pellanex.sdk.business.SpeechProcessingManager;
import com.pellanex.sdk.req.VcData;

import java.util.List;

/**
 * StarBurst客户端主要接口
 * 提供SDK的核心功能和管理器访问方法
 */
public interface IStarBurstClientApi {

    /**
     * 连接StarBurst服务，使用AppId和Token进行身份验证。
     *
     * @param url 服务地址
     * @param appId 应用ID
     * @param token 应用Token（鉴权票据）
     * @param appKey 应用Key
     */
    void connect(String url, String appId, String token, String appKey); // 鉴权 SDK
    /**
     * 检查是否具有认证权限
     * 
     * @return true表示已认证，false表示未认证
     */
    boolean hasAuthentication();

    /**
     * 设置 VAD（语音活动检测）配置。
     *
     * @param vadConfig VAD配置参数
     */
    void setVadConfig(VadConfig vadConfig);

    /**
     * 释放SDK资源
     *
     * @see #disconnect()
     */
    void release();
    /**
     * 断开StarBurst服务
     *
     * @see #release()
     * @see #hasAuthentication()
     */
    void disconnect();

    /**
     * 获取设备名称
     * 
     * @return 设备名称
     */
    String getDeviceName();

    /**
     * 设置连接回调
     * 
     * @param callback 连接状态回调
     */
    void setConnectionCallback(IConnectionCallback callback);

    /**
     * 获取语音处理管理器
     * 用于处理语音识别、翻译、合成等功能
     * 
     * @return 语音处理管理器
     */
    SpeechProcessingManager getSpeechProcessingManager();

    /**
     * 获取实时语音聊天管理器
     * 
     * @return 实时语音聊天管理器
     */
    IVoiceChatManager getVoiceChatManager();

    /**
     * 获取多模态聊天管理器
     * 
     * @return 多模态聊天管理器
     */
    IMultiModalChatManager getMultiModalChatManager();

    /**
     * 获取设备管理接口
     * 用于管理连接设备
     * 
     * @return 设备管理接口
     */
    IDeviceManagerApi getDeviceManager();

    /**
     * 获取文件处理管理器
     * 用于处理音频文件转写功能
     * 
     * @return 文件处理管理器
     */
    IFileProcessingManager getFileProcessingManager();

    /**
     * 获取文生图管理器
     * 用于处理文本生成图片功能
     *
     * @return 文生图管理器
     */
    ITextToImageManager getTextToImageManager();

    /**
     * 获取说话人列表
     * 用于获取声音克隆平台的说话人列表
     *
     * @param callback 回调接口，用于接收获取结果
     */
    void getVcSpeakerList(ISpeakerListCallback callback);

    /**
     * 获取声音克隆管理器
     * 用于语音克隆功能
     *
     * @return 声音克隆管理器
     */
    IVoiceCloneManager getVoiceCloneManager();

    /**
     * 获取对话缓存
     * 用于获取多模态聊天的对话历史记录
     *
     * @return 对话缓存列表
     */
    List<VcData> getChatCache();

    /**
     * 开始文生图请求
     *
     * @param prompt   图片描述
     * @param imageNum 图片数量
     * @param size     图片尺寸
     * @param ratio    宽高比
     * @param callback 回调接口
     */
    void startTextToImage(String prompt, int imageNum, int size, int ratio, ITextToImageCallback callback);

    /**
     * 查询文生图任务最新状态
     *
     * @param taskId   任务ID
     * @param callback 回调接口
     */
    void queryByTaskId(String taskId, ITextToImageCallback callback);

    /**
     * 取消文生图任务
     *
     * @param taskId 任务ID
     */
    void cancelTextToImage(String taskId);
}
