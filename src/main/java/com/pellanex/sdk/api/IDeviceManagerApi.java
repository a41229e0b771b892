package com.pellanex.sdk.api;

import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;

/**
 * 设备管理相关API接口
 * 提供设备连接、状态管理等功能
 */
public interface IDeviceManagerApi {

    /**
     * 初始化蓝牙消息处理器
     *
     * @param listener 蓝牙初始化状态监听器，用于接收蓝牙初始化回调
     */
    void initBtHandler(IOnBtInitStateListener listener);

    /**
     * 设置设备录音回调
     * 
     * @param listener 录音回调监听器
     */
    void setOnDeviceRecordStateListener(OnDeviceRecordStateListener listener);


    /**
     * 设置蓝牙消息回调
     * 
     * @param callback 蓝牙消息回调
     */
    void setBtMsgCallBack(IBtMsgCallback callback);

    /**
     * 获取设备音频文件
     *
     * @param index 请求的录音记录参数
     * @param callback 回调接口，用于接收获取结果
     */
    void getDeviceAudioFiles(int index, IGetFileCallback callback);

    /**
     * 设置BLE 数据流是否保存音频文件到本地
     * @param enabled true表示保存，false表示不保存
     */
    void setBleRecordFileSaveEnabled(boolean enabled);

    /**
     * 获取BLE数据流保存音频文件到本地功能状态
     * @return true表示保存，false表示不保存
     */
    boolean isBleRecordFileSaveEnabled();
}
