/*
 * Turns raw Bluetooth LE frames from the device into BleData objects and routes each one, by its
 * payload command type, to the SDK's feature managers or to handshake replies. onReceiverData
 * posts each frame to mDataHandler on a private looper thread. There the frame is parsed and
 * checked against msgReceiverMap for repeats, then passed to distributeBleData. Unsplit messages
 * go straight to mDistributeHandler with the command type as the message code; split ones go to
 * MsgPackageManage, which init registers with that same handler. init must run first, because
 * frames that arrive before the thread has built its handlers are dropped. clear resets the
 * per-connection state, including the configuration pushed by the device and the pending
 * init-result reply.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.feed.bt.FeedBleDataUtils;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.utils.BleDataTool;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton, reached through getInstance. Both handlers run on one looper thread, so
 * parsing, the repeat check and dispatch happen one message at a time.
 */
public class BtMsgReceiverHandler {
    /**
     * Byte widths of the fields that parseBluetoothData reads. That method uses literal offsets,
     * so changing these constants does not change its parsing.
     */
    private static final int CAPABILITY_LENGTH = 1;
    private static final int CONNECTIVITY_LENGTH = 1;
    private static final int CONNECT_INTERVAL_LENGTH = 2;
    private static final int DATA_TYPE_LENGTH = 1;
    private static final int DEVICE_MAC_LENGTH = 6;
    private static final int MTU_LENGTH = 2;
    private static final int PRODUCT_KEY_LENGTH = 11;
    private static final int ROLE_LENGTH = 1;
    private static final int SDK_VERSION_LENGTH = 3;
    private static final int STATUS_LENGTH = 1;
    private String TAG = "BtMsgReceiverHandler";
    /**
     * Set true by the handshake frames (command 96 data type 0, or command 79 data type 0xF0 with
     * info type 0). Only clear resets it to false.
     */
    public boolean receiver4FF0 = false;
    /**
     * Little-endian value from bytes 11 to 14 of the last frame passed to refreshConfig. It is
     * copied into BleDeviceInfo when device info arrives, so a config frame must come first or the
     * value from an earlier connection (initially 0) is used. clear does not reset it.
     */
    private int deviceCache = 0;
    /**
     * volatile so that double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile BtMsgReceiverHandler sInstance;
    /**
     * Maps a phone identity string, built as PRODUCT-MODEL-BRAND-MANUFACTURER from
     * android.os.Build, to a four-hex-digit field placed in the handshake answer. It is filled
     * only by init.
     */
    private HashMap<String, String> appConfig = new HashMap<>();
    /**
     * Built from command 79 data type 0; it stays null until that frame arrives and returns to
     * null after clear.
     */
    private BleDeviceInfo bleDeviceInfo;

    /**
     * Returns null before device info has been received, or after clear.
     */
    public BleDeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }

    /**
     * Lazy double-checked creation: the unlocked null check avoids locking once the instance
     * exists, and the second check inside the lock stops two racing threads from both creating
     * one.
     */
    public static BtMsgReceiverHandler getInstance() {
        if (sInstance == null) {
            synchronized (BtMsgReceiverHandler.class) {
                if (sInstance == null) {
                    sInstance = new BtMsgReceiverHandler();
                }
            }
        }
        return sInstance;

    }

    /**
     * Receives the raw payload of command 65. When it is null, that payload is only logged.
     */
    private IBtDataUploadCallback mBtDataUpload;

    /**
     * Stores the callback and fills appConfig. The first call starts the looper thread, which
     * builds both handlers and registers mDistributeHandler with MsgPackageManage. Later calls
     * only register the existing handler again. Handler creation is asynchronous, so frames passed
     * to onReceiverData right after the first init may still be dropped.
     */
    public void init(IBtDataUploadCallback uploadCallback) {
        SobLog.d(TAG, "init ==> " + uploadCallback);
        mBtDataUpload = uploadCallback;
        // put overwrites the same keys, so calling init more than once leaves the table unchanged.
        appConfig.put("PCAM10-PCAM10-OPPO-OPPO", "0200");
        appConfig.put("begonia-Redmi Note 8 Pro-Redmi-Xiaomi", "0300");
        appConfig.put("CET-AL00-CET-AL00-HUAWEI-HUAWEI", "0400");
        // The thread reference is never reset, so only the first init starts a thread.
        if (msgReceiverLooperThread == null) {
            msgReceiverLooperThread = new MsgReceiverLooperThread();
            msgReceiverLooperThread.start();
        } else {
            // Registers the already-built handler again with MsgPackageManage, which clear resets.
            MsgPackageManage.getInstance().init(mDistributeHandler);
        }
    }

    /**
     * Owns the looper that both handlers are bound to. The run method never returns while the
     * looper is running, so this thread lives for the rest of the process.
     */
    public class MsgReceiverLooperThread extends Thread {
        @Override
        public void run() {
            // Must come before the no-argument Handler constructors below, which bind each handler
            // to the looper of the current thread.
            Looper.prepare();
            // Handles MSG_RECEIVER (parse, repeat check, dispatch) and the delayed
            // MSG_GET_INIT_RESULT reply.
            mDataHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_RECEIVER:
                            byte[] receiverData = (byte[]) msg.obj;
                            // A frame that byte2BleData cannot parse (a null result) is dropped
                            // without any reply.
                            BleData bleData = BleDataTool.byte2BleData(receiverData);
                            // 解析到数据
                            if (bleData != null) {
                                // A message id not seen before is stored and dispatched at once.
                                // The map keeps only the latest frame for each id and only clear
                                // empties it.
                                if (!msgReceiverMap.containsKey(bleData.getHeader().getMsgId())) {
                                    Log.i(TAG, "---没有收到过该消息---马上处理---");
                                    msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                    distributeBleData(bleData);
                                } else {
                                    // A repeated id with a non-zero split value is always
                                    // dispatched when the split value is 1. For other split values
                                    // it is dispatched only if the payload differs from the stored
                                    // frame. For example, id 5 with split 2 and payload AA, then
                                    // id 5 with split 3 and payload BB, are both dispatched, but a
                                    // second AA is dropped.
                                    if (bleData.getHeader().getMsgSplit() != 0) {
                                        BleData tempData = msgReceiverMap.get(bleData.getHeader().getMsgId());
                                        if (bleData.getHeader().getMsgSplit() == 1) {
                                            Log.i(TAG, "分包数据 --处理-");
                                            msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                            distributeBleData(bleData);
                                        } else if (!ByteTools.byteArrToHex(tempData.getBlePayload().getDatas()).equals(ByteTools.byteArrToHex(bleData.getBlePayload().getDatas()))) {
                                            msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                            distributeBleData(bleData);
                                        } else {
                                            Log.i(TAG, "---收到过该消息---不做处理---");
                                        }
                                    } else {
                                        // A repeated id with split value 0 is dispatched again, so
                                        // the repeat check suppresses only split frames that carry
                                        // identical payloads.
                                        Log.i(TAG, "---没有收到过该消息---马上处理---");
                                        msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                        distributeBleData(bleData);
                                    }
                                }
                            }
                            break;
                        case MSG_GET_INIT_RESULT:
                            // arg1 holds the message id of the command 79, info type 2 frame. The
                            // answer goes out 1200 ms after that frame unless a later handshake
                            // frame removes this message first.
                            int messageId = msg.arg1;
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(79, messageId, ByteTools.hexToByteArr("F10100"));
                            break;
                    }
                }
            };
            // msg.what is the payload command type and msg.obj is the BleData. Several command
            // types are only logged.
            mDistributeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    BlePayload bp = null;
                    BleData data = null;
                    BleHeader bleHeader = null;
                    // A failed cast is swallowed and leaves data, bp and bleHeader null.
                    try {
                        data = (BleData) msg.obj;
                        if (data != null) {
                            bp = data.getBlePayload();
                            bleHeader = data.getHeader();
                        }
                    } catch (Exception e) {
                    }
                    switch (msg.what) {
                        case 64:
                            SobLog.d("receiver--data--CMD_ATTRIBUTE_CONFIG");
                            break;
                        case 74:
                            SobLog.d(TAG, "receiver--data--CMD_VOICE_CHAT");
                            VoiceChatBtDataManager.getInstance().handMsg(data);
                            break;
                        case 65:
                            SobLog.d(TAG, "receiver--data--CMD_FGS_FND_GTD--" + mBtDataUpload);
                            SobLog.d(TAG, "receiver--data--CMD_FGS_FND_GTD--" + ByteTools.byteArrToHex(bp.getDatas()));
                            // Forwards the raw payload bytes only when init supplied a callback.
                            if (mBtDataUpload != null) {
                                mBtDataUpload.onDataUpload(bp.getDatas());
                            }
                            break;
                        case 66:
                            SobLog.d(TAG, "receiver--data--CMD_FILE");
                            // Passes the current bleDeviceInfo, which is still null if command 79
                            // device info has not yet arrived.
                            FileManage.getInstance().handleFileMsg(bleDeviceInfo, data);
                            break;
                        case 67:
                            SobLog.d(TAG, "receiver--data--CMD_HTTP");
                            byte[] content = bp.getDatas();
                            // The parsed request is tagged with the incoming message id before it
                            // is handed to HttpClientManage.
                            HttpRequestBean requestBean = BleDataTool.analysisHttp(content);
                            requestBean.setId(bleHeader.getMsgId());
                            SobLog.show(TAG,"receiver--data--requestBean--"+requestBean.toString());
                            HttpClientManage.getInstance().requestHttp(requestBean);
                            break;
                        case 68:
                            SobLog.d(TAG, "receiver--data--CMD_SOCKET");
                            break;
                        case 69:
                            SobLog.d(TAG, "receiver--data--CMD_PHYSICAL_MODEL");
                            break;
                        case 127:
                            SobLog.d(TAG, "receiver--data--CMD_CUSTOM_DATA");
                            byte[] customContent = bp.getDatas();
                            // Data type 0 is a control frame whose byte 1 selects the action: 0x05
                            // advances the test, and 0x06 treats bytes 2 and 3 as flags. With 06
                            // 01 01 the test is closed in one call; with 06 01 00 only the
                            // receiver is stopped. Data type 1 forwards the message id and payload
                            // to StripWidthTestManage.
                            if (bp.getDataType() == 0) {
                                if (customContent[1] == 0x05) {//下一张
                                    StripWidthTestManage.getInstance().next();
                                } else if (customContent[1] == (byte) 0x06) {//关闭窄带化测试
                                    //停止发送，停止接收
                                    if (customContent[2] == (byte) 0x01 && customContent[3] == (byte) 0x01) {
                                        StripWidthTestManage.getInstance().closeStripWidth();
                                        // The break leaves the switch, so the separate stop calls
                                        // below do not also run when both flags are set.
                                        break;
                                    }
                                    //停止接收
                                    if (customContent[2] == (byte) 0x01) {
                                        StripWidthTestManage.getInstance().stopReceiver();
                                    }
                                    //停止发送
                                    if (customContent[3] == (byte) 0x01) {
                                        StripWidthTestManage.getInstance().stopSend();
                                    }
                                }
                            } else if (bp.getDataType() == (byte) 0x01) {
                                //接收jni得到的数据
                                StripWidthTestManage.getInstance().reciverData(bleHeader.getMsgId(), bp.getDatas());
                            }
                            break;
                        case 254:
                            SobLog.d(TAG, "receiver--data--CMD_HEART");
                            break;
                        case 75:
                            SobLog.d(TAG, "receiver--data--CMD_BT_ECASE--datatype-" + bp.getDataType());
                            // The whole BleData is handed over, so FeedBleDataUtils reads the data
                            // type itself.
                            FeedBleDataUtils.ParseCmdBtEcase(data);
                            break;
                        case 96:
                            SobLog.d(TAG, "receiver--data--CMD_APP_INTERACTING--dataLenth" + bp.getDatas().length);
                            // Data type 0 records 96 in sBaseCmdAppDeviceAuth, sets receiver4FF0
                            // and acknowledges the frame. It then cancels the pending delayed
                            // answer before calling initSuccess, so that answer cannot follow a
                            // completed init.
                            if (bp.getDataType() == 0) {
                                BleMsgManager.sBaseCmdAppDeviceAuth = 96;
                                receiver4FF0 = true;
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(96, bleHeader.getMsgId(), ByteTools.hexToByteArr("0100"));
                                mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                BleMsgManager.getInstance().initSuccess();
                            } else if (bp.getDataType() == 2) {
                                // Data type 2 is parsed only for logging (parseBluetoothData needs
                                // at least 29 bytes) and then acknowledged.
                                parseBluetoothData(data.getBlePayload().getDatas());
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(96, bleHeader.getMsgId(), ByteTools.hexToByteArr("0300"));
                            }
                            break;
                        case 79:
                            SobLog.d(TAG, "receiver--data--CMD_APP_INTERACTING--dataLenth" + bp.getDatas().length);
                            // Frames of data type 0 shorter than 27 bytes are ignored, and
                            // bleDeviceInfo keeps its previous value.
                            if (bp.getDataType() == 0 && bp.getDatas().length >= 27) {
                                bleDeviceInfo = BleDataTool.getDeviceInfoByBytes(bp.getDatas());
                                // Attaches the device cache size taken from the last config frame.
                                bleDeviceInfo.setDeviceMemory(deviceCache);
                                SobLog.d(TAG, "bleDeviceInfo---" + bleDeviceInfo.toString());
                                // The MTU can only be lowered here. With a current value of 247
                                // and a device value of 185 it becomes 185; with a device value of
                                // 512 it stays 247.
                                if (BleMsgManager.getInstance().getMsgMtu() > bleDeviceInfo.getDeviceInfoBleDeviceMtu()) {
                                    BleMsgManager.getInstance().setMsgMtu(bleDeviceInfo.getDeviceInfoBleDeviceMtu());
                                }
                                BleMsgManager.getInstance().initSuccess();
                            } else if (bp.getDataType() == 1) {
                                SobLog.d(TAG, "receiver--data--请求连接LP");
                                byte[] connectData = bp.getDatas();
                                // Layout: byte 2 is the product-key length, followed by the key,
                                // then one length byte and the device name. For example, bytes xx
                                // xx 03 61 62 63 02 64 65 give key "abc" and name "de".
                                if (connectData.length > 2) {
                                    int pkLength = ByteTools.byte2Int(connectData[2]);
                                    byte[] pkBytes = new byte[pkLength];
                                    LogHelper.logValue("receiver--data--pk--", pkLength, TAG);
                                    System.arraycopy(connectData, 3, pkBytes, 0, pkLength);
                                    String productKey = ByteTools.getString(pkBytes, "UTF8");
                                    int dnLength = ByteTools.byte2Int(connectData[pkLength + 3]);
                                    LogHelper.logValue("receiver--data--dnLenth--", dnLength, TAG);
                                    byte[] dnBytes = new byte[dnLength];
                                    System.arraycopy(connectData, pkLength + 4, dnBytes, 0, dnLength);
                                    String deviceName = ByteTools.getString(dnBytes, "UTF8");
                                    SobLog.d(TAG, "receiver--data--pk dn--" + productKey + "--" + deviceName);
                                    // The stored value is a hex string of encrypted JSON, kept
                                    // under the key productKey###deviceName.
                                    String cacheValue = SdkSpUtils.getInstance().getStringValue(productKey + "###" + deviceName);
                                    if (!TextUtils.isEmpty(cacheValue)) {
                                        try {
                                            // 用productKey的MD5作为密钥和IV解密缓存的授权信息
                                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                                            md5.update(productKey.getBytes());
                                            byte[] keyBytes = md5.digest();
                                            String cacheData = ByteTools.getString(AesCbcTools.decodeByCBC(keyBytes, keyBytes, ByteTools.hexToByteArr(cacheValue)), "UTF8");
                                            AuthCache cache = JsonUtils.stringToObject(cacheData, AuthCache.class);
                                            SobLog.d(TAG, "cacheData--loaded");
                                            // The cache is used only if the token is non-empty and
                                            // its expiry time is later than the adjusted time
                                            // minus 18,000,000. With an adjusted time of
                                            // 100,000,000 and an expiry of 90,000,000, the expiry
                                            // is above 82,000,000, so the cache is accepted.
                                            if (!TextUtils.isEmpty(cache.getToken()) && cache.getExpiretime() > NtpTimeSync.getAdjustedTime() - 18000000L) {
                                                if (!TextUtils.isEmpty(cache.getAppId())) {
                                                    AuthApiImpl.getInstance(StarBurstSdk.getInstance().getSdkContext()).hasAuth(productKey, deviceName, cache.getDs(), cache.getExpiretime(), cache.getSign2(), cache.getToken(), cache.getTimestamp2(), cache.getAppId());
                                                    // Returns from handleMessage, which skips the
                                                    // foreground-service check and deviceConnect below.
                                                    return;
                                                }
                                                SobLog.d(TAG, "cache appId empty, fallback to device re-auth");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ExceptionLogger.logException(e, new StringBuilder("updateToken--"), TAG);
                                        }
                                    }
                                }
                                // Reached when the payload has at most 2 bytes, when there is no
                                // cache entry, when the cache is rejected or lacks an appId, or
                                // after an exception. deviceConnect runs only if the
                                // foreground-service check succeeds; errors are ignored.
                                AiAgentSdk.getInstance().getAgent().checkFgsState(new IFgsStateCheckCallback() {
                                    @Override
                                    public void onFgsCheckError(String error, int code) {
                                    }

                                    @Override
                                    public void onFgsCheckSuccess() {
                                        AiAgentSdk.getInstance().getAgent().deviceConnect();
                                    }
                                });
                            } else if (bp.getDataType() == 2) {
                                SobLog.d(TAG, "receiver--data--设备同步时间");
                                // Sends the adjusted time back as a new request with the same
                                // command and data type, not as an answer tied to the incoming
                                // message id.
                                byte[] timeBytes = ByteTools.getBytes(NtpTimeSync.getAdjustedTime());
                                BleMsgManager.getInstance().sendRequestMsgNoEncryption(79, bp.getDataType(), timeBytes);
                            } else if (bp.getDataType() == 16) {

                            } else if (bp.getDataType() == 17) {

                            } else if (bp.getDataType() == 18) {

                            } else if (bp.getDataType() == 19) {

                            } else if (bp.getDataType() == 0xF0) {
                                // Byte 1 of the payload picks the handshake step (info type);
                                // values other than 0 to 4 are ignored. Data types 16 to 19 are
                                // accepted and do nothing.
                                byte[] receiverData = bp.getDatas();
                                byte infoType = receiverData[1];
                                // Info type 0 sets receiver4FF0 and refreshes the config, then
                                // answers with "F200", a four-digit phone field and "0100". It
                                // cancels the pending delayed answer and calls sendInit. For a
                                // phone not in appConfig running SDK 30, the answer is
                                // F20001000100.
                                if (infoType == 0) {
                                    receiver4FF0 = true;
                                    refreshConfig(receiverData);
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    StringBuffer deviceIntoBuffer = new StringBuffer("F200");
                                    String s = ByteTools.byteArrToHex(ByteTools.int2Bytes(sdkInt, 2));
                                    String phoneInfo = Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER;
                                    TaggedLogger.logTagged("info---", phoneInfo, TAG);
                                    // Phones listed in appConfig use their mapped field; others
                                    // get "0000" on SDK 29 or lower and "0100" above.
                                    if (appConfig.containsKey(Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER)) {
                                        deviceIntoBuffer.append(appConfig.get(Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER));
                                    } else {
                                        if (sdkInt <= 29) {
                                            deviceIntoBuffer.append("0000");
                                        } else {
                                            deviceIntoBuffer.append("0100");
                                        }
                                    }
                                    deviceIntoBuffer.append("0100");
                                    BleMsgManager.getInstance().sendAnswerMsgNoEncryption(79, bleHeader.getMsgId(), ByteTools.hexToByteArr(deviceIntoBuffer.toString()));
                                    // Cancelling before sendInit keeps the delayed
                                    // MSG_GET_INIT_RESULT answer from being sent after init has
                                    // started.
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                    BleMsgManager.getInstance().sendInit();
                                } else if (infoType == 2||infoType == 1) {
                                    refreshConfig(receiverData);
                                    if (receiverData[1] == (byte) 2) {
                                        Message message = new Message();
                                        message.what = MSG_GET_INIT_RESULT;
                                        message.arg1 = bleHeader.getMsgId();
                                        // During the 1200 ms wait, a command 96 type 0 frame or an
                                        // info type 0, 3 or 4 frame cancels this answer.
                                        mDataHandler.sendMessageDelayed(message, 1200);
                                    } else {
                                        StringBuffer deviceIntoBuffer = new StringBuffer("F200");
                                        String phoneInfo = Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER;
                                        TaggedLogger.logTagged("222--info---", phoneInfo, TAG);
                                        if (appConfig.containsKey(Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER)) {
                                            deviceIntoBuffer.append(appConfig.get(Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER));
                                        } else {
                                            if (Build.VERSION.SDK_INT <= 29) {
                                                deviceIntoBuffer.append("0000");
                                            } else {
                                                deviceIntoBuffer.append("0100");
                                            }
                                        }
                                        deviceIntoBuffer.append("0100");
                                        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(79, bleHeader.getMsgId(), ByteTools.hexToByteArr(deviceIntoBuffer.toString()));
                                    }
                                } else if (infoType == 3||infoType == 4) {
                                    refreshConfig(receiverData);
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                }
                            }
                            break;
                        case 253:
                            SobLog.d(TAG, "receiver--data--CMD_CURRENT_CONTROL--" + bp.getDataType());
                            break;
                        case 70:
                            SobLog.d(TAG, "receiver--data--CMD_LOCATION_DATA--" + ByteTools.byteArrToHex(bp.getDatas()));
                            break;
                        case 80:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_TEMPORARY_KEY");
                            break;
                        case 81:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_TEMPORARY_KEY");
                            break;
                        case 82:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_TRIPLET_INFO");
                            AiAgentSdk.getInstance().getAgent().checkFgsState(new IFgsStateCheckCallback() {
                                @Override
                                public void onFgsCheckSuccess() {
                                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(83, new byte[]{(byte) 0x00});
                                }

                                @Override
                                public void onFgsCheckError(String error, int code) {
                                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(83, new byte[]{(byte) 0x01});
                                }
                            });
                            break;
                        case 83:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_TRIPLET_INFO");
                            break;
                        case 84:
                            SobLog.d(TAG, "receiver--data--CMD_SURE_TRIPLET_INFO");
                            break;
                        case 85:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_DEVICE_KEY");
                            break;
                        case 86:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_DEVICE_KEY");
                            break;
                        case 87:
                            SobLog.d(TAG, "receiver--data--CMD_BIND_STATE");
                            break;
                        case 88:
                            SobLog.d(TAG, "receiver--data--CMD_REQ_SESSION_KEY");
                            break;
                        case 89:
                            SobLog.d(TAG, "receiver--data--CMD_ACK_SESSION_KEY");
                            byte[] result = new byte[16];
                            if (bp != null && bp.getDatas() != null && bp.getDatas().length > 15) {
                                System.arraycopy(bp.getDatas(), 0, result, 0, 16);
                            }
                            break;
                        case 72:
                            SobLog.d(TAG, "receiver--data--CMD_AI_ASR");
                            AsrBtDataManager.getInstance().handMsg(data);
                            break;
                        case 240:
                            SobLog.d(TAG, "receiver--data--CMD_ERROR_CODE---" + ByteTools.byteArrToHex(bp.getDatas()));
                            // Byte 1 of the payload is the error code, and the file manager
                            // receives it minus 1000. For example, 5 becomes -995. The strip-width
                            // test is closed in every case.
                            int errorCode = ByteTools.byte2Int(bp.getDatas()[1]);
                            FileManage.getInstance().fileFinish(errorCode - 1000);
                            StripWidthTestManage.getInstance().closeStripWidth();
                            break;
                        case 255:
                            byte[] bytes = bp.getDatas();
                            SobLog.d(TAG, "CMD_ACK_SPLIT_DATA--id--" + bleHeader.getMsgId() + "---" + ByteTools.byteArrToHex(bytes));
                            // When the ack group equals "11", the pending ack for this message id
                            // is removed. Otherwise a non-empty flag list triggers a resend: 0x42
                            // (66, the same value as the file command case) resends file packets,
                            // and any other command type goes to BleMsgManager. A null or empty
                            // flag list does nothing.
                            BleFileDataAck dataAck = BleDataTool.byteToDataAck(bytes);
                            if (dataAck.getAckGroup().equals("11")) {
                                SobLog.d(TAG, "CMD_ACK_SPLIT_DATA---处理ack回复");
                                AckQueue.getInstance().removeAck(bleHeader.getMsgId());
                            } else {
                                ArrayList<String> ackFlag = dataAck.getAckFlag();
                                if (ackFlag != null && ackFlag.size() > 0) {
                                    if (dataAck.getAckCmdType() == 0x42) {
                                        FileManage.getInstance().resendFile(ackFlag, dataAck, bleHeader.getMsgId());
                                    } else {
                                        SobLog.d(TAG, "CMD_ACK_SPLIT_DATA---需要处理非文件分包ack");
                                        BleMsgManager.getInstance().resendMsg(bleHeader.getMsgId(), ackFlag, dataAck);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // The handler is registered only after it exists. Looper.loop then blocks this thread
            // and processes messages for as long as the looper runs.
            MsgPackageManage.getInstance().init(mDistributeHandler);
            Looper.loop();
        }
    }

    /**
     * Non-null after the first init; clear does not stop the thread.
     */
    private MsgReceiverLooperThread msgReceiverLooperThread;

    /**
     * Last frame seen for each message id, used by the repeat check. It grows until clear.
     */
    private HashMap<Integer, BleData> msgReceiverMap = new HashMap<>();
    private Handler mDataHandler;
    private Handler mDistributeHandler;
    /**
     * Codes for mDataHandler only; mDistributeHandler uses payload command types as its codes.
     */
    private final int MSG_RECEIVER = 101;
    private final int MSG_GET_INIT_RESULT = 102;

    /**
     * Resets per-connection state: reassembly, the repeat map, file transfer, device info and the
     * handshake flag. Both handlers lose every queued message, including a delayed init-result
     * answer, but only when both handlers exist. The thread, the callback, appConfig and
     * deviceCache are kept.
     */
    public void clear() {
        MsgPackageManage.getInstance().clear();
        msgReceiverMap.clear();
        FileManage.getInstance().clear();
        bleDeviceInfo = null;
        receiver4FF0 = false;
        if (mDataHandler != null && mDistributeHandler != null) {
            mDataHandler.removeCallbacksAndMessages(null);
            mDistributeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Frames that arrive before the looper thread has created mDataHandler are logged and dropped.
     * Frames longer than 300 bytes are logged by length instead of hex. The array is posted by
     * reference and parsed later on the looper thread, so the caller should not reuse it.
     */
    public synchronized void onReceiverData(byte[] datas) {
        if (mDataHandler == null) {
            SobLog.d(TAG, "mDataHandler is null");
            return;
        }
        SobLog.d(TAG, "onReceiverData--" + (datas.length > 300 ? datas.length : ByteTools.byteArrToHex(datas)));
        Message message = new Message();
        message.what = MSG_RECEIVER;
        message.obj = datas;
        mDataHandler.sendMessage(message);
    }

    /**
     * Runs on the looper thread. Split value 0 sends the frame to mDistributeHandler with its
     * command type as the message code; any other value hands it to MsgPackageManage for
     * reassembly.
     */
    public void distributeBleData(BleData bleData) {
        SobLog.d(TAG, "distributeBleData--CmdType--" + ByteTools.byteArrToHex(ByteTools.little_intToByte(bleData.getBlePayload().getCmdType(), 1)));
        //首先根据bleData的元数据信息，判断是否为多包数据，如果是多包数据(get_msgSplit>0)，则就行重组包处理
        //根据get_cmdType 判断  消息类型
        BleHeader bleHeader = bleData.getHeader();
        Message message = new Message();
        if (bleHeader.getMsgSplit() == 0) {
            message.what = bleData.getBlePayload().getCmdType();
            message.obj = bleData;
            mDistributeHandler.sendMessage(message);
        } else {
            MsgPackageManage.getInstance().handlePackageMsg(bleData);
        }
    }

    //2-3  mtu
    //4    type
    //5    connectInterval
    //6-9  cacheSize
    //11-14  devicecacheSize
    private void refreshConfig(byte[] datas) {
        // Reads bytes 2 to 14, so the payload needs at least 15 bytes. Byte 10 is copied but not
        // decoded. The connect interval is divided by 4 with integer division, so 24 gives 6 and 3
        // gives 0. MTU bytes F7 00 give 247, which replaces the MTU whether larger or smaller.
        byte[] bytesMtu = new byte[2];
        byte[] bytesType = new byte[1];
        byte[] bytesConnectInterval = new byte[1];
        byte[] bytesCacheSize = new byte[4];
        byte[] bytesCacheDevice = new byte[1];
        byte[] bytesCacheSizeDevice = new byte[4];

        System.arraycopy(datas, 2, bytesMtu, 0, 2);
        System.arraycopy(datas, 4, bytesType, 0, 1);
        System.arraycopy(datas, 5, bytesConnectInterval, 0, 1);
        System.arraycopy(datas, 6, bytesCacheSize, 0, 4);
        System.arraycopy(datas, 10, bytesCacheDevice,0,1);
        System.arraycopy(datas, 11, bytesCacheSizeDevice,0,4);

        int cacheSize = ByteTools.little_bytesToInt(bytesCacheSize);
        int connectInterval = ByteTools.little_bytesToInt(bytesConnectInterval);
        int mtu = ByteTools.little_bytesToInt(bytesMtu);
         deviceCache =  ByteTools.little_bytesToInt(bytesCacheSizeDevice);
        FileManage.getInstance().setMsgTimeInterval(connectInterval / 4);
        BleMsgManager.getInstance().setMsgInterval(connectInterval / 4);
        SobLog.d(TAG, "222--mtu=" + mtu + "--cacheSize=" + cacheSize + "--interval=" + connectInterval+"--deviceCache="+deviceCache);
        BleMsgManager.getInstance().setMsgMtu(mtu);
    }

    /**
     * Returns a new array of length bytes starting at offset; a range outside the array makes
     * System.arraycopy throw.
     */
    private byte[] subArray(byte[] array, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, offset, result, 0, length);
        return result;
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes formatted as unsigned: {0x0A, (byte)
     * 0xFF} gives "0AFF".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    // 解析小端序整数
    private int parseLittleEndianInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (data[offset + i] & 0xFF) << (i * 8);
        }
        return value;
    }

    // 解析小端序整数
    private static int byteArrayToIntLittleEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (data[offset + i] & 0xFF) << (i * 8);
        }
        return value;
    }

    // 解析 Capability 字段
    private void parseCapability(int capability) {
        boolean a = (capability & 0x01) != 0;
        boolean b = (capability & 0x02) != 0;
        boolean c = (capability & 0x04) != 0;
        boolean d = (capability & 0x08) != 0;
        boolean e = (capability & 0x10) != 0;
        boolean f = (capability & 0x20) != 0;
        boolean g = (capability & 0x40) != 0;
        boolean h = (capability & 0x80) != 0;

        // 输出能力信息
        Log.d("BluetoothParser", "Supports Feature A: " + a);
        Log.d("BluetoothParser", "Supports Feature B: " + b);
        Log.d("BluetoothParser", "Supports Feature C: " + c);
        Log.d("BluetoothParser", "Supports Feature D: " + d);
        Log.d("BluetoothParser", "Supports Feature E: " + e);
        Log.d("BluetoothParser", "Supports Feature F: " + f);
        Log.d("BluetoothParser", "Supports Feature G: " + g);
        Log.d("BluetoothParser", "Supports Feature H: " + h);
    }

    // 解析设备发送来的蓝牙数据
    public void parseBluetoothData(byte[] data) {
        if (data == null || data.length < 29) { // 最小长度
            Log.e("BluetoothParser", "数据长度不足，无法解析");
            return;
        }

        // 解析字段
        byte dataType = data[0];       // DataType (1 byte)
        byte status = data[1];         // Status (1 byte)
        String productKey = bytesToHexString(subArray(data, 2, 11));  // Product Key (11 bytes)
        String deviceMAC = bytesToHexString(subArray(data, 13, 6));  // Device MAC (6 bytes)
        int mtu = parseLittleEndianInt(data, 19, 2);  // MTU (2 bytes)
        int connectInterval = parseLittleEndianInt(data, 21, 2); // Connect Interval (2 bytes)
        byte role = data[23];          // Role (1 byte)
        byte capability = data[24];    // Capability (1 byte)
        byte connectivity = data[25];  // Connectivity (1 byte)
        String sdkVersion = bytesToHexString(subArray(data, 26, 3));  // SDK Version (3 bytes)

        // Capability is logged bit by bit before the summary lines below.
        parseCapability(capability);

        // 输出结果
        Log.d("BluetoothParser", "Data Type: " + dataType);
        Log.d("BluetoothParser", "Status: " + status);
        Log.d("BluetoothParser", "Product Key: " + productKey);
        Log.d("BluetoothParser", "Device MAC: " + deviceMAC);
        Log.d("BluetoothParser", "MTU: " + mtu);
        Log.d("BluetoothParser", "Connect Interval: " + connectInterval);
        Log.d("BluetoothParser", "Role: " + role);
        Log.d("BluetoothParser", "Capability: " + capability);
        Log.d("BluetoothParser", "Connectivity: " + connectivity);
        Log.d("BluetoothParser", "SDK Version: " + sdkVersion);
    }
}
