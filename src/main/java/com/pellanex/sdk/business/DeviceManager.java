/*
 * A singleton implementation of IDeviceManagerApi that keeps no state of its own and forwards each
 * call to other singletons. Bluetooth setup and the message callback go to AiAgentSdk. Device
 * record files and the BLE save flag go to AsrBtDataManager. The record-state listener goes to
 * both AsrBtDataManager and VoiceChatBtDataManager.
 */
package com.pellanex.sdk.business;

import com.pellanex.sdk.api.IDeviceManagerApi;
import com.pellanex.sdk.api.IGetFileCallback;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;

/**
 * 设备管理相关API实现类
 */
public class DeviceManager implements IDeviceManagerApi {
    private static String TAG = "DeviceManagerManager";
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object.
     */
    private static final DeviceManager sInstance = new DeviceManager();


    private DeviceManager() {
    }

    public static IDeviceManagerApi getInstance() {
        return sInstance;
    }
    
    @Override
    public void initBtHandler(IOnBtInitStateListener listener) {
        AiAgentSdk.getInstance().initBtMsg(listener);
    }
    
    @Override
    public void setOnDeviceRecordStateListener(OnDeviceRecordStateListener listener) {
        // The same listener is registered with both Bluetooth data managers, so record-state
        // events from either the ASR path or the voice-chat path reach it.
        AsrBtDataManager.getInstance().setOnDeviceRecordStateListener(listener);
        VoiceChatBtDataManager.getInstance().setOnDeviceRecordStateListener(listener);
    }
    
    @Override
    public void setBtMsgCallBack(IBtMsgCallback callback) {
        AiAgentSdk.getInstance().setBtMsgCallback(callback);
    }
    
    @Override
    public void getDeviceAudioFiles(int num, IGetFileCallback callback) {
        // Both calls go to the same AsrBtDataManager singleton: first the cache-record request
        // with num, then the file callback.
        AsrBtDataManager.getInstance().getDeviceCacheRecord(num);
        AsrBtDataManager.getInstance().setFileCallback(callback);
    }

    @Override
    public void setBleRecordFileSaveEnabled(boolean enable) {
        // The save flag lives in AsrBtDataManager, so this setter and isBleRecordFileSaveEnabled
        // read and write the same state.
        AsrBtDataManager.getInstance().setRecordFileSaveEnabled(enable);
    }

    @Override
    public boolean isBleRecordFileSaveEnabled() {
        return AsrBtDataManager.getInstance().isRecordFileSaveEnabled();
    }
}
