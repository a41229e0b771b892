/*
 * Acts as the process-wide singleton that prepares SDK storage and the HTTP client, then bridges
 * Bluetooth traffic between the device and the agent returned by getAgent. init should run first,
 * because getAgent builds its AliAgentImpl once from whatever context is stored at that moment.
 * setBtMsgCallback registers this object as the receiver for incoming bytes, which pass through
 * onReceicerData to BtMsgReceiverHandler. initBtMsg installs an IAliBt whose sendData filters
 * outgoing JSON by "sid" before sending it to the device. It then starts device init and the ack
 * queue, and closeBtMsg reverses those steps.
 */
package com.pellanex.sdk.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.device.api.IAliAgent;
import com.pellanex.sdk.core.device.bt.AckQueue;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler;
import com.pellanex.sdk.core.device.bt.FileManage;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback;
import com.pellanex.sdk.core.device.bt.callback.ISend2BtCallback;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AiAgentSdk implements IBtReceiverCallback {
    private String TAG = "StbAgentSdk";
    /**
     * Filled only when the agent calls setBtDataUploadCallback on the IAliBt that initBtMsg
     * installs; initBtMsg then hands the current value to BtMsgReceiverHandler.
     */
    private IBtDataUploadCallback mBtDataUpload;
    private IBtMsgCallback mIBtMsgCallback;
    private AliAgentImpl mAliAgent;
    private Context mContext;


    /**
     * Decodes the bytes with the platform default charset and parses them as a JSON object. Only
     * payloads whose "sid" is FND, FGS, GTD or TKN reach the device. A missing "sid" or text that
     * is not JSON raises JSONException, which is rethrown unchecked to the caller of sendData.
     */
    private void btVtransfersendData(byte[] data) {
        String msg = new String(data);
        SobLog.d(TAG, "btVtransfersendData--" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);

            SobLog.d(TAG, "stringer--" + jsonObject.getString("sid"));
            String sid = jsonObject.getString("sid");
            // Only these cloud replies are forwarded to the device
            switch (sid) {
                case "FND":
                case "FGS":
                case "GTD":
                case "TKN":
                    SobLog.d(TAG, "stringer--发送FND-FGS-GTD -> " + jsonObject.getString("sid"));
                    // The original bytes are sent unencrypted under message type 65, not the
                    // re-serialized JSON.
                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(65, data);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            SobLog.d(TAG, "btVtransfersendData--JSONException--" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private AiAgentSdk() {
    }

    /**
     * volatile is needed so that the double-checked locking in getInstance never publishes a
     * half-built instance.
     */
    private static volatile AiAgentSdk sInstance;
    private boolean deviceConnected = false;

    private String sdkPath;

    /**
     * Chooses the app-specific external files directory when external storage is mounted and that
     * directory exists, and otherwise uses internal files storage. It reads StarBurstSdk's
     * context, not mContext, so that context must already be set.
     */
    private String getFileRoot() {
        String root = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d(TAG, "StarBurstSdk.getInstance().getSdkContext() = " + StarBurstSdk.getInstance().getSdkContext());
            File externalFilesDir = StarBurstSdk.getInstance().getSdkContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                root = externalFilesDir.getAbsolutePath();
            } else {
                root = StarBurstSdk.getInstance().getSdkContext().getFilesDir().getAbsolutePath();
            }
        } else {
            root = StarBurstSdk.getInstance().getSdkContext().getFilesDir().getAbsolutePath();
        }
        return root;
    }

    /**
     * Computes the path lazily if init has not set it, for example "<files root>/starburstsdk/"
     * with a trailing slash.
     */
    public String getSdkPath() {
        if (TextUtils.isEmpty(sdkPath)) {
            sdkPath = getFileRoot() + "/starburstsdk/";
        }
        return sdkPath;
    }

    public static AiAgentSdk getInstance() {
        if (sInstance == null) {
            synchronized (AiAgentSdk.class) {
                if (sInstance == null) {
                    sInstance = new AiAgentSdk();
                }
            }
        }
        return sInstance;
    }

    /**
     *
     * @param context
     * @param isOpen 是否开启日志
     * @param saveLog 是否存储日志到本地
     * */
    public void init(Context context, boolean isOpen, boolean saveLog) {
        SobLog.i(TAG, "init---context--" + context);
        this.mContext = context;
        // With a null context, the method returns before changing the log flags, the directory or
        // the HTTP client.
        if (this.mContext == null) {
            return;
        }
        SobLog.isCloseLog = !isOpen;
        SobLog.saveLog = saveLog;
        // Recomputed unconditionally, so it overwrites any value getSdkPath cached earlier.
        sdkPath = getFileRoot() + "/starburstsdk/";
        File fileDir = new File(sdkPath);
        if (!fileDir.exists()) {
            // A failed mkdirs is only logged; init carries on, and later file writes under sdkPath
            // may fail.
            boolean mkdirs = fileDir.mkdirs();
            SobLog.show("HttpUtil", "文件创建" + (mkdirs ? "成功" : "失败") + "-" + sdkPath);
        }
        HttpClientManage.getInstance().init(mContext);

        int api_version = android.os.Build.VERSION.SDK_INT;
        SobLog.i(TAG, "api_version---" + api_version);
        String model = android.os.Build.MODEL; // 手机型号
        String brand = android.os.Build.BRAND;// 手机厂商
        SobLog.i(TAG, "model---" + model + "--brand---" + brand);
        String product = android.os.Build.PRODUCT;
        String manufacturer = android.os.Build.MANUFACTURER;
        SobLog.i(TAG, "product---" + product + "--manufacturer---" + manufacturer);
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    public boolean isDeviceConnected() {
        return this.deviceConnected;
    }

    /**
     * Syncs time over NTP and marks the device as connected before wiring the agent to Bluetooth.
     * It must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * looper.
     */
    public void initBtMsg(IOnBtInitStateListener onBtInitStateListener) {
        SobLog.d(TAG, "initBtMsg ");
        NtpTimeSync.syncTime();
        AiAgentSdk.getInstance().setDeviceConnected(true);
        getAgent().customBtImpl(new IAliBt() {
            @Override
            public void sendData(byte[] data, ISend2BtCallback callback) {
                SobLog.d(TAG, "setBtDataUploadCallback---data==> " + new String(data));
                btVtransfersendData(data);
            }

            @Override
            public void setBtDataUploadCallback(IBtDataUploadCallback callback) {
                SobLog.d(TAG, "setBtDataUploadCallback---data==> ");
                mBtDataUpload = callback;
            }
        });
        BleMsgManager.getInstance().sendDeviceInit(onBtInitStateListener);
        // Passes mBtDataUpload as it stands now, which is null unless customBtImpl has already
        // triggered setBtDataUploadCallback.
        BtMsgReceiverHandler.getInstance().init(mBtDataUpload);
        AckQueue.getInstance().init();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 10,000 ms, asks for device init a second time only if BtMsgReceiverHandler
                // has not yet flagged receiver4FF0.
                if (!BtMsgReceiverHandler.getInstance().receiver4FF0)
                    BleMsgManager.getInstance().getDeviceInit();
            }
        }, 10000L);
    }

    /**
     * Detaches the IAliBt first, so that the agent stops sending through it, then clears the
     * connected flag and resets each Bluetooth helper that initBtMsg started.
     */
    public void closeBtMsg() {
        SobLog.d(TAG, "closeBtMsg ");
        getAgent().customBtImpl(null);
        AiAgentSdk.getInstance().setDeviceConnected(false);
        BleMsgManager.getInstance().closeAllTask();
        getInstance().getAgent().disconnectLp();
        BtMsgReceiverHandler.getInstance().clear();
        StripWidthTestManage.getInstance().closeStripWidth();
        AckQueue.getInstance().clear();
    }

    /**
     * A null callback clears the field but leaves BleMsgManager with its previous callback.
     */
    public void setBtMsgCallback(IBtMsgCallback iBtMsgCallback) {
        this.mIBtMsgCallback = iBtMsgCallback;
        if (mIBtMsgCallback != null) {
            mIBtMsgCallback.setReceivedCallBack(this);
            BleMsgManager.getInstance().init(mIBtMsgCallback);
        }
    }

    /**
     * Entry point for raw bytes from the device. It is reached because setBtMsgCallback registered
     * this object as the received callback.
     */
    @Override
    public void onReceicerData(byte[] value) {
        BtMsgReceiverHandler.getInstance().onReceiverData(value);
    }

    public void setBtSendFileProgressListener(IFileSendProgressCallback callback) {
        FileManage.getInstance().setIFileSendProgressCallback(callback);
    }

    /**
     * Only the path string is passed on, and FileManage does the reading and sending.
     */
    public void sendFileToDevice(String filePath) {
        File file = new File(filePath);
        FileManage.getInstance().sendFileToDevice(filePath);
    }

    /**
     * Lazily creates the agent once and reuses it afterwards, even if init later replaces
     * mContext.
     */
    public IAliAgent getAgent() {
        if (this.mAliAgent == null) {
            this.mAliAgent = new AliAgentImpl(this.mContext);
        }

        return this.mAliAgent;
    }


}
