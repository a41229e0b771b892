package com.pellanex.sdk;

import android.content.Context;

import com.pellanex.sdk.api.IConnectionCallback;
import com.pellanex.sdk.api.IDeviceManagerApi;
import com.pellanex.sdk.api.IFileProcessingManager;
import com.pellanex.sdk.api.IMultiModalChatManager;
import com.pellanex.sdk.api.ISpeakerListCallback;
import com.pellanex.sdk.api.IStarBurstClientApi;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.api.ITextToImageManager;
import com.pellanex.sdk.api.IVoiceChatManager;
import com.pellanex.sdk.api.IVoiceCloneManager;
import com.pellanex.sdk.api.VadConfig;
import com.pellanex.sdk.business.DeviceManager;
import com.pellanex.sdk.business.FileProcessingManager;
import com.pellanex.sdk.business.MultiModalChatManager;
import com.pellanex.sdk.business.SpeechProcessingManager;
import com.pellanex.sdk.business.VoiceChatManager;
import com.pellanex.sdk.business.VoiceCloneManager;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.feed.aigc.TextToImageManager;
import com.pellanex.sdk.req.VcData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor SDK's client API: hands each call on to the SDK's managers. The
 * connection callback set here hears the auth layer's connection events.
 */
public class StarBurstClientApiImpl implements IStarBurstClientApi {
    private static volatile StarBurstClientApiImpl instance;
    /** The SDK's context; taken from a later call when the first one came before the SDK's init. */
    private volatile Context context;
    private volatile IConnectionCallback connectionCallback;

    private StarBurstClientApiImpl(Context context) {
        this.context = context;
        AuthApiImpl.getInstance(context).addLpConnectStateCallback(new IConnectCallback() {
            @Override
            public void onIotConnected() {
                IConnectionCallback cb = connectionCallback;
                if (cb != null) cb.onIotConnected();
            }

            @Override
            public void onIotDisconnected() {
                IConnectionCallback cb = connectionCallback;
                if (cb != null) cb.onIotDisconnected();
            }

            @Override
            public void onIotConnectFailure(String errorMsg, int errorCode) {
                IConnectionCallback cb = connectionCallback;
                if (cb != null) cb.onIotConnectFailure(errorMsg, errorCode);
            }

            @Override
            public void onAuthentication() {
                IConnectionCallback cb = connectionCallback;
                if (cb != null) cb.onAuthentication();
            }
        });
    }

    public static StarBurstClientApiImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (StarBurstClientApiImpl.class) {
                if (instance == null) {
                    instance = new StarBurstClientApiImpl(context);
                }
            }
        }
        if (instance.context == null) instance.context = context;
        return instance;
    }

    /** Takes the app id and a token given by the app; the device's own auth runs over Bluetooth. */
    @Override
    public void connect(String url, String appId, String token, String appKey) {
        AuthApiImpl.appId = appId;
        AuthApiImpl.token = token;
    }

    @Override
    public boolean hasAuthentication() {
        return AuthApiImpl.isAuthSuccess();
    }

    @Override
    public void setVadConfig(VadConfig vadConfig) {
        StarBurstSdk.getInstance().setVadConfig(vadConfig);
    }

    @Override
    public void release() {
        disconnect();
        AiAgentSdk.getInstance().closeBtMsg();
        FileProcessingManager.INSTANCE.removeAllQueryTask();
        MultiModalChatManager.getInstance(context).release();
    }

    @Override
    public void disconnect() {
        AuthApiImpl.getInstance(context).disconnect();
        AuthApiImpl.setIsAuthSuccess(false);
    }

    @Override
    public String getDeviceName() {
        return AuthApiImpl.deviceName;
    }

    @Override
    public void setConnectionCallback(IConnectionCallback callback) {
        this.connectionCallback = callback;
    }

    @Override
    public SpeechProcessingManager getSpeechProcessingManager() {
        return SpeechProcessingManager.getInstance(context);
    }

    @Override
    public IVoiceChatManager getVoiceChatManager() {
        return VoiceChatManager.getInstance(context);
    }

    @Override
    public IMultiModalChatManager getMultiModalChatManager() {
        return MultiModalChatManager.getInstance(context);
    }

    @Override
    public IDeviceManagerApi getDeviceManager() {
        return DeviceManager.getInstance();
    }

    @Override
    public IFileProcessingManager getFileProcessingManager() {
        return FileProcessingManager.INSTANCE;
    }

    @Override
    public ITextToImageManager getTextToImageManager() {
        return TextToImageManager.getInstance();
    }

    @Override
    public void getVcSpeakerList(ISpeakerListCallback callback) {
        MultiModalChatManager.getInstance(context).getVcSpeakerList(callback);
    }

    @Override
    public IVoiceCloneManager getVoiceCloneManager() {
        return VoiceCloneManager.getInstance(context);
    }

    /** No chat is kept on the phone, so the cache is empty. */
    @Override
    public List<VcData> getChatCache() {
        return new ArrayList<>();
    }

    @Override
    public void startTextToImage(String prompt, int imageNum, int size, int ratio, ITextToImageCallback callback) {
        TextToImageManager.getInstance().startTextToImage(prompt, imageNum, size, ratio, callback);
    }

    @Override
    public void queryByTaskId(String taskId, ITextToImageCallback callback) {
        TextToImageManager.getInstance().queryByTaskId(taskId, callback);
    }

    @Override
    public void cancelTextToImage(String taskId) {
        TextToImageManager.getInstance().cancelTextToImage(taskId);
    }
}
