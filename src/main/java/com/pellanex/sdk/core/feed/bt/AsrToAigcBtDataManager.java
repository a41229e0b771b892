/*
 * Bridges a Bluetooth device to a streaming speech-recognition session and to text-to-image
 * generation. Device messages enter through handMsg and are queued by payload data type onto a
 * dedicated looper thread. There they start, feed and stop the ASR stream, or start and cancel
 * image generation. Recognition events arrive on the ASR callback, which sends start, done and
 * error frames to the device and stores each finished session's definite text under its request
 * id; a later generation request uses that id to look up its prompt. Generated images are
 * downloaded and resized by the SDK image converter, and one result frame is sent once the batch
 * is done. init must run before handMsg so the looper thread exists.
 */
package com.pellanex.sdk.core.feed.bt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.aigc.TextToImageManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.ImageConvertCallback;
import com.pellanex.sdk.core.image.ImageConvertConfig;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 语音识别转AIGC蓝牙数据管理器
 */
public class AsrToAigcBtDataManager {

    /**
     * 
     * 启动语音识别 即拾音开始
     * */
    public static final int  ECASE_ASR_RECORD_START=0x50;
    /**
     * 
     * 启动语音识别返回 即拾音开始返回 (response id=ECASE_ASR_RECORD_START)
     * status，0 默认 ,2 识别正在进行中 ,3 鉴权失败
     * */
    public static final int  ECASE_ASR_RECORD_START_RSP=0x51;
    /**
     * 
     * 语音数据 ,实际语音数据，客户端需要记住状态是否是拾音状态
     * */
    public static final int  ECASE_ASR_RECORD_DATA=0x52;
    /**
     * 
     * 语音数据返回(response id=ECASE_ASR_RECORD_DATA)
     * */
    public static final int  ECASE_ASR_RECORD_DATA_RSP=0x53;
    /**
     * 
     * 语音数据发送结束 即拾音结束
     * */
    public static final int  ECASE_ASR_RECORD_STOP=0x54;
    /**
     * 
     *语音数据发送结束返回，即拾音结束(response id=ECASE_ASR_RECORD_STOP)
     * */
    public static final int  ECASE_ASR_RECORD_STOP_RSP=0x55;
    /**
     * 
     * 识别结果同步
         dataType,
         status：0 开始 1 结束 2 异常
         ExtraStatus:
         status=0,ExtraStatus=0 Default;
         status=1,ExtraStatus=0 Default 正常结束;
         status=2,ExtraStatus=0 Default;1错误-识别失败;2错误-配额已用尽
         ID长度: 4字节小端
         ID:string
    * */
    public static final int  ECASE_ASR_RESULT_SYNC=0x56;
    /**
     * 
     * 识别结果同步，即AI返回的文字结果返回 (response id=ECASE_ASR_RESULT_SYNC)
     * */
    public static final int  ECASE_ASR_RESULT_SYNC_RSP=0x57;
    /**
     * 
     *生成AIGC语音识别的文字结果对应的图片, 语音识别结束后，ID对应到ECASE_ASR_RESULT_SYNC中的ID
       ID:string  使用这个ID 继续生成AIGC图
     * */
    public static final int  ECASE_AIGC_GEN_START=0x58;
    /**
     * 
     *生成AIGC语音识别的文字结果对应的图片,返回 (response id=ECASE_AIGC_GEN_START)
       status:dataType,
       执行状态：0 成功  1 失败
     * */
    public static final int  ECASE_AIGC_GEN_START_RSP=0x59;
    /**
     * 
     *生成AIGC语音识别的结果图片
       反馈状态：dataType,
       ID:string
     * */
    public static final int  ECASE_AIGC_GEN_RESULT=0x5a;
    /**
     * 
     *生成AIGC语音识别的结果图片，返回(response)
     * */
    public static final int  ECASE_AIGC_GEN_RESULT_RSP=0x5b;
    /**
     * 
     *停止生成AIGC图 typeID:dataType,    ID:string
     * */
    public static final int  ECASE_AIGC_GEN_CANCEL=0x5c;
    /**
     * 
     *停止生成AIGC图(response) status:dataType,0 成功 1 失败
     * */
    public static final int  ECASE_AIGC_GEN_CANCEL_RSP=0x5d;

    /** 错误码 - 未知错误 */
    public static final int BT_ERROR_UNKNOWN = 0x01;
    /** 错误码 - 未授权 */
    public static final int BT_ERROR_UNAUTHORIZED = 0x02;
    /** 错误码 - 配额不足 */
    public static final int BT_ERROR_QUOTA_EXCEED = 0x03;
    /** 错误码 - 无效文本 */
    public static final int BT_ERROR_INVALID_TEXT = 0x04;
    /** 错误码 - 未提供文本 */
    public static final int BT_ERROR_NO_TEXT = 0x05;
    /** 错误码 - 参数错误 */
    public static final int BT_ERROR_INVALID_PARAM = 0x06;
    /** 错误码 - 请求超时 */
    public static final int BT_ERROR_REQUEST_TIMEOUT = 0x07;
    /** 错误码 - 请求失败 */
    public static final int BT_ERROR_REQUEST_FAILED = 0x08;
    /** 错误码 - 请求取消 */
    public static final int BT_ERROR_CANCELED = 0x09;


    // AIGC错误码 -> 蓝牙错误码
    private static final HashMap<Integer, Integer> AIGC_ERROR_TO_BT_ERROR_MAP = new HashMap<>();
    static {
        // Failure codes reach aigcGenResultRsp from the text-to-image callback or as literals
        // passed by this class (9000, 9001, 9002, 9003, 9005). getOrDefault turns any code missing
        // here into BT_ERROR_UNKNOWN, so 4001 becomes 0x03 while 500 or 0 becomes 0x01.
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9000, BT_ERROR_UNKNOWN);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(401, BT_ERROR_UNAUTHORIZED);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(4001, BT_ERROR_QUOTA_EXCEED);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(-1, BT_ERROR_INVALID_TEXT);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9001, BT_ERROR_NO_TEXT);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9002, BT_ERROR_INVALID_PARAM);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9004, BT_ERROR_REQUEST_TIMEOUT);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9003, BT_ERROR_REQUEST_FAILED);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9005, BT_ERROR_CANCELED);
    }

    /** 状态 - 开始 */
    public static final int ASR_STATUS_START = 0;
    /** 状态 - 完成 */
    public static final int ASR_STATUS_DONE = 1;
    /** 状态 - 错误 */
    public static final int ASR_STATUS_ERROR = 2;

    /** 额外状态 - 默认开始 */
    public static final int ASR_STATUS_EXTRA_START_DEFAULT = 0;

    /** 额外状态 - 默认结束 */
    public static final int ASR_STATUS_EXTRA_DONE_DEFAULT = 0;
    /** 额外状态 - 识别失败 */
    public static final int ASR_STATUS_EXTRA_ERROR_RECOGNIZE_FAIL = 1;
    /** 额外状态 - 配额已用尽 */
    public static final int ASR_STATUS_EXTRA_ERROR_QUOTA_EXCEED = 2;
    /** 额外状态 - 网络错误 */
    public static final int ASR_STATUS_EXTRA_ERROR_NETWORK_FAIL = 3;
    /** 额外状态 - 音频解码失败 */
    public static final int ASR_STATUS_EXTRA_ERROR_AUDIO_DECODE_FAIL = 4;


    /** 额外状态 - 默认错误 */
    public static final int ASR_STATUS_EXTRA_ERROR_DEFAULT = 0;

    // 配置常量
    private static final int AIGC_MAX_POLLING_RETRY = 10;
    private static final long AIGC_POLLING_INTERVAL = 3000;

    private final String TAG = "AsrToAigcBtDataManager";
    /**
     * Source and target languages handed to every ASR session start; no code in this class changes
     * them after construction.
     */
    private String fromLanguage = LanguageType.ZH_CN.getLanguage();
    private String toLanguage = LanguageType.EN_US.getLanguage();

    private final Context mContext;
    private IWsAsrCallback iWsAsrCallback;
    /**
     * Opus bytes received from the device but not yet forwarded; it grows with each RECORD_DATA
     * payload and is emptied when flushed, on a session start, on STOP of an active session and on
     * release.
     */
    private byte[] audioAll = new byte[]{};
    /**
     * True between an accepted RECORD_START and the next RECORD_STOP or release; RECORD_DATA only
     * forwards audio while it is set.
     */
    private boolean isStart = false;
    private int recordType = 0;
    /**
     * Latest non-definite text piece in the non-low-latency mode; cleared when a definite piece
     * arrives, on error, on close, on session start and on release.
     */
    private String asrTextCache = "";
    /**
     * Rearmed at session start so the first ASR JSON carrying a request id sends the START sync
     * frame; cleared after that frame so later JSON does not resend it.
     */
    private boolean isFirstJsonRecved = true;
    /**
     * Request id of the running ASR session, written into every RESULT_SYNC frame; empty until the
     * first JSON with an id arrives.
     */
    private String currentASRRequestId = "";
    /**
     * Concatenation of the current session's definite text pieces; moved into asrTextMap on the
     * last package.
     */
    private String currentASRTextResultAll = "";
    /**
     * Id of the image generation in progress; set by onCreated or by a CANCEL request, and read by
     * release to cancel it.
     */
    private String currentAIGCRequestId = "";
    /**
     * Maps each finished ASR request id to its recognized text, so a later AIGC_GEN_START can use
     * the id as the key for its prompt; entries stay until init or release clears the map.
     */
    private final HashMap<String,String> asrTextMap = new HashMap<>();
    private final Gson mGson = new Gson();
    /**
     * Inputs to the RECORD_DATA flush threshold. The two opus sizes are overwritten from each
     * accepted START payload; the channel count and send interval keep these values.
     */
    private int audioChannels = 1;
    private int opusInputPackageSize = 40;
    private int opusOutputPackageSize = 320;
    private int audioSendIntervalMs = 240;
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Progress counters for the current batch of image downloads, written only under downloadLock.
     * downloadAigcImages resets them per batch, and each download outcome advances
     * sDownloadCompletedCount by one.
     */
    private static int sDownloadTotalCount = 0;
    private static int sDownloadCompletedCount = 0;
    private static int sDownloadSuccessCount = 0;
    private static boolean sDownloadIsAllSuccess = true;
    private static String sCurrentAigcRequestId = "";
    private final Object downloadLock = new Object();
    /**
     * Definite text pieces already sent to the device in the non-low-latency mode; cleared on
     * close, on session start, on init and on release.
     */
    private final List<String> ttsTextList = new ArrayList<>();
    private int aigcPollingRetryCount = 0;

    private static AsrToAigcBtDataManager instance = null;
    /**
     * Creates the single instance with the SDK context on first call; later calls return the same
     * object, so all session state here is shared by every caller.
     */
    public static AsrToAigcBtDataManager getInstance() {
        if (instance == null) {
            instance = new AsrToAigcBtDataManager(StarBurstSdk.getInstance().getSdkContext());
        }
        return instance;
    }

    /**
     * Keeps the application context and builds the ASR callback that every session start passes to
     * AsrWsRequestFeed; the callback turns recognition events into RESULT_SYNC frames for the
     * device.
     */
    private AsrToAigcBtDataManager(Context context) {
        mContext = context.getApplicationContext();

        iWsAsrCallback = new IWsAsrCallback() {
            @Override
            public void onClose() {
                // Clears pending partial text and the sent-text list when the ASR connection
                // closes; no frame is sent here.
                asrTextCache = "";
                ttsTextList.clear();
            }

            @Override
            public void onError(int code, String msg) {
                // Reports the failure as a RESULT_SYNC frame with status ASR_STATUS_ERROR. Code
                // 6400 maps to the recognize-fail extra status, 40001 to quota exceeded, and any
                // other code to ASR_STATUS_EXTRA_ERROR_DEFAULT.
                SobLog.d(TAG, "asr error: code=" + code + ", msg=" + msg);
                asrTextCache = "";
                int extraStatus = ASR_STATUS_EXTRA_ERROR_DEFAULT;
                switch (code) {
                    case 6400:
                        extraStatus = ASR_STATUS_EXTRA_ERROR_RECOGNIZE_FAIL;
                        break;
                    case 40001:
                        extraStatus = ASR_STATUS_EXTRA_ERROR_QUOTA_EXCEED;
                        break;
                }
                // Layout shared by all three RESULT_SYNC frames: byte 0 type, byte 1 status, byte
                // 2 extra status, bytes 3 to 6 the id length low byte first, then the id. An
                // 8-character id gives a 15-byte frame with 08 00 00 00 at bytes 3 to 6. An error
                // before any JSON set the id gives a 7-byte frame with length 0.
                byte[] resultData = new byte[7 + currentASRRequestId.length()];
                resultData[0] = (byte) ECASE_ASR_RESULT_SYNC;
                resultData[1] = (byte) ASR_STATUS_ERROR;
                resultData[2] = (byte) extraStatus;
                int length = currentASRRequestId.length();
                resultData[3] = (byte) (length & 0xff);
                resultData[4] = (byte) (length >> 8 & 0xff);
                resultData[5] = (byte) (length >> 16 & 0xff);
                resultData[6] = (byte) (length >> 24 & 0xff);
                byte[] currentASRRequestIdBytes = currentASRRequestId.getBytes();
                System.arraycopy(currentASRRequestIdBytes,0,resultData,7,currentASRRequestId.length());
                BleMsgManager.getInstance().sendRequestMsgNoEncryption(75,resultData);
            }

            @Override
            public void onAsrResult(String json) {
                // Empty JSON is ignored without touching session state.
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                AsrRes res = mGson.fromJson(json, AsrRes.class);
                if (res != null) {
                    SobLog.d(TAG, "asr json ==> " + sanitizeAsrJsonForLog(json));
                    String requestId = res.getRequestId();
                    // Only the first JSON that carries a non-empty request id announces the
                    // session start; text in JSON received before it is still handled below, but
                    // it is not tied to an id yet.
                    if(!TextUtils.isEmpty(requestId) && isFirstJsonRecved){
                        isFirstJsonRecved = false;
                        currentASRRequestId = requestId;
                        // Accumulated text restarts with the announced session, so text from
                        // before the id is not counted toward it.
                        currentASRTextResultAll = "";
                        byte[] resultData = new byte[7 + currentASRRequestId.length()];
                        resultData[0] = (byte) ECASE_ASR_RESULT_SYNC;
                        resultData[1] = (byte) ASR_STATUS_START;
                        resultData[2] = (byte) ASR_STATUS_EXTRA_START_DEFAULT;
                        int length = currentASRRequestId.length();
                        resultData[3] = (byte) (length & 0xff);
                        resultData[4] = (byte) (length >> 8 & 0xff);
                        resultData[5] = (byte) (length >> 16 & 0xff);
                        resultData[6] = (byte) (length >> 24 & 0xff);
                        byte[] currentASRRequestIdBytes = currentASRRequestId.getBytes();
                        System.arraycopy(currentASRRequestIdBytes,0,resultData,7,currentASRRequestId.length());
                        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75,resultData);
                    }
                    String text = res.getTextResult();
                    if (!TextUtils.isEmpty(text)) {
                        Boolean isSame = res.isDefinite();
                        // With isTextSyncLowLatency 0, only definite pieces go to the device. A
                        // piece whose flag is null or false just replaces asrTextCache, while a
                        // definite one is sent, recorded in ttsTextList and appended to the
                        // session text. For example, "hel" (partial) then "hello" (definite) sends
                        // and stores only "hello".
                        if(BluetoothConfigManager.getInstance().getConfig().text.isTextSyncLowLatency == 0){
                            if(isSame == null || !isSame){
                                asrTextCache = text;
                            }else{
                                ttsTextList.add(text);
                                BleMsgManager.getInstance().synchronizedMsgToDevice3(text,0,
                                        isSame,res.getDefiniteIndex(),0,1);
                                asrTextCache = "";
                                currentASRTextResultAll += text;
                            }
                        }else{
                            // In any other setting, every piece with a non-null definite flag is
                            // sent, partial ones included, but only definite pieces are appended.
                            // A piece with a null flag is dropped.
                            if (isSame != null) {
                                BleMsgManager.getInstance().synchronizedMsgToDevice3(text,0,
                                        isSame,res.getDefiniteIndex(),0,1);
                                if(isSame){
                                    currentASRTextResultAll += text;
                                }
                            }
                        }
                    }

                    // On the last package, the accumulated text is stored under the session id and
                    // a DONE frame follows. If no id was ever received, neither happens, and the
                    // text stays until the next session start resets it.
                    if(res.isLastPackage()){
                        if(!TextUtils.isEmpty(currentASRRequestId)) {
                            asrTextMap.put(currentASRRequestId,currentASRTextResultAll);
                            currentASRTextResultAll = "";
                            byte[] resultData = new byte[7 + currentASRRequestId.length()];
                            resultData[0] = (byte) ECASE_ASR_RESULT_SYNC;
                            resultData[1] = (byte) ASR_STATUS_DONE;
                            resultData[2] = (byte) ASR_STATUS_EXTRA_DONE_DEFAULT;
                            int length = currentASRRequestId.length();
                            resultData[3] = (byte) (length & 0xff);
                            resultData[4] = (byte) (length >> 8 & 0xff);
                            resultData[5] = (byte) (length >> 16 & 0xff);
                            resultData[6] = (byte) (length >> 24 & 0xff);
                            byte[] currentASRRequestIdBytes = currentASRRequestId.getBytes();
                            System.arraycopy(currentASRRequestIdBytes,0,resultData,7,currentASRRequestId.length());
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75,resultData);
                        }
                    }
                }
            }

            @Override
            public void onEnd() {
            }
        };
    }

    private String resultTogether(List<String> resultList){
        StringBuilder sb = new StringBuilder();
        for (String str : resultList) {
            if(!TextUtils.isEmpty(str)) {
                sb.append(str);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the ASR JSON for logging with ttsResult.streamPiece replaced by its length, so a
     * 1200-character piece becomes "<redacted,len=1200>" and other fields are kept. Input that is
     * not a JSON object fails the parse or object cast, and the catch returns it unchanged.
     */
    private String sanitizeAsrJsonForLog(String json){
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("ttsResult") && root.get("ttsResult").isJsonObject()) {
                JsonObject ttsResult = root.getAsJsonObject("ttsResult");
                if (ttsResult != null && ttsResult.has("streamPiece") && !ttsResult.get("streamPiece").isJsonNull()) {
                    String audio = ttsResult.get("streamPiece").getAsString();
                    ttsResult.addProperty("streamPiece", "<redacted,len=" + (audio == null ? 0 : audio.length()) + ">");
                }
            }
            return root.toString();
        } catch (Throwable ignored) {
            // If it's not valid JSON, log as-is.
            return json;
        }
    }

    /**
     * Relays text-to-image events to the device: creation becomes GEN_START_RSP, success starts
     * the download stage, and error or cancel become a failed GEN_RESULT frame.
     */
    private ITextToImageCallback mTextToImageCallback = new ITextToImageCallback() {
        @Override
        public void onCreated(String requestId) {
            // An empty id from the generator is reported as code 9002, which the map turns into
            // BT_ERROR_INVALID_PARAM.
            if (TextUtils.isEmpty(requestId)) {
                aigcGenResultRsp(false, 9002,requestId);
            } else {
                currentAIGCRequestId = requestId;
                aigcGenStartRsp(true, currentAIGCRequestId);
            }
        }

        @Override
        public void onProcessing(String requestId, int seconds) {
            SobLog.d(TAG, "onProcessing: " + requestId + ", processingSeconds: " + seconds);
        }

        // The generator's request id is carried through the downloads into the final GEN_RESULT
        // frame.
        @Override
        public void onSuccess(String requestId, List<String> imageUrls) {
            // 下载阶段
            downloadAigcImages(imageUrls, requestId);
        }

        @Override
        public void onError(String requestId, int errorCode, String message) {
            aigcGenResultRsp(false, errorCode, requestId);
        }

        @Override
        public void onCanceled(String requestId, boolean b) {
            // Cancellation is reported with code 9005, mapped to BT_ERROR_CANCELED, whatever the
            // boolean argument is.
            aigcGenResultRsp(false, 9005,requestId);
        }
    };

    /**
     * Thread owning the looper on which this class handles every device message, one at a time and
     * in arrival order; handMsg posts to the handler created in run.
     */
    @SuppressLint("HandlerLeak")
    public class AsrMsgLooperThread extends Thread{
        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            // Looper.prepare must come before the no-argument Handler constructor, which binds the
            // handler to this thread's looper. Looper.loop then blocks this thread and dispatches
            // messages until the looper quits.
            Looper.prepare();
            mAsrMsgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // handMsg only posts messages with a non-null BleData and payload. The
                    // payload's byte array may still be null, and each case that reads it checks
                    // for that.
                    BleData bleData = (BleData) msg.obj;
                    byte[] data = null;
                    BlePayload blePayload = bleData.getBlePayload();
                    if(blePayload != null) {
                        data = blePayload.getDatas();
                    }
                    switch (msg.what) {
                        case ECASE_ASR_RECORD_START:
                            SobLog.d(TAG,"ECASE_ASR_RECORD_START---");
                            // The reply carries status 0 when no ASR stream is running, 2 when
                            // AsrWsRequestFeed reports one already started, and 3 when the client
                            // is not authenticated. It is sent for every START, even when the
                            // payload is rejected.
                            byte[] resultData2 = new byte[2];
                            resultData2[0] = (byte) ECASE_ASR_RECORD_START_RSP;
                            int status = AsrWsRequestFeed.getInstance().isStart() ? 2 : 0;
                            resultData2[1] = (byte) (status & 0xff);
                            if (StarBurstSdk.getInstance().getClientApi().hasAuthentication()) {
                                // A session starts only when the status is 0 and the payload has
                                // at least six bytes with byte 1 equal to 1. Otherwise the reply
                                // still goes out with its status and nothing starts.
                                if (status == 0 && data != null && data.length > 5 && ByteTools.byte2Int(data[1]) == 1) {
                                    ttsTextList.clear();
                                    // Payload fields: byte 2 is the audio format (1 or 2 requests
                                    // opus decoding), byte 3 the opus input package size, and
                                    // bytes 4 and 5 the output package size as decoded by
                                    // ByteTools.little_bytesToInt.
                                    int audioFormat = ByteTools.byte2Int(data[2]);
                                    boolean isNeedDecodeOpus = audioFormat == 1 || audioFormat == 2;
                                    int opusInputPackageSize = ByteTools.byte2Int(data[3]);
                                    byte[] temp = new byte[2];
                                    System.arraycopy(data, 4, temp, 0, 2);
                                    int opusOutputPackageSize = ByteTools.little_bytesToInt(temp);
                                    OpusExtraInfo extraInfo = new OpusExtraInfo();
                                    extraInfo.setDecodeOpus(isNeedDecodeOpus);
                                    extraInfo.setOpusInputPackageSize(opusInputPackageSize);
                                    extraInfo.setOpusOutputPackageSize(opusOutputPackageSize);

                                    // Stored on the instance so the RECORD_DATA threshold uses the
                                    // sizes of the session in progress.
                                    AsrToAigcBtDataManager.this.opusInputPackageSize = opusInputPackageSize;
                                    AsrToAigcBtDataManager.this.opusOutputPackageSize = opusOutputPackageSize;
                                    SobLog.d(TAG, "extraInfo--"+mGson.toJson(extraInfo));
                                    AsrWsRequestFeed.getInstance().start(false, fromLanguage, toLanguage,
                                            false, TTsFormat.MP3.getType(), TTsType.STREAM.getValue(),
                                            null, "raw",
                                            "opus", extraInfo, iWsAsrCallback);
                                    // Per-session state is reset once the stream is started: the
                                    // audio buffer, text caches and ids are emptied, and
                                    // isFirstJsonRecved is rearmed so the next JSON with an id
                                    // announces this session.
                                    isStart = true;
                                    audioAll = new byte[]{};
                                    asrTextCache = "";
                                    currentASRRequestId = "";
                                    currentASRTextResultAll = "";
                                    currentAIGCRequestId = "";
                                    isFirstJsonRecved = true;
                                }
                            } else {
                                // An unauthenticated client gets status 3 and no stream, whatever
                                // the status was before.
                                resultData2[1] = 3;
                                SobLog.d(TAG,"not connect--");
                            }
                            // Replies reuse the incoming message id through
                            // sendAnswerMsgNoEncryption, unlike the RESULT_SYNC and GEN frames,
                            // which go out as new requests.
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(75,bleData.getHeader().getMsgId(),resultData2);
                            break;

                        case ECASE_ASR_RECORD_DATA:
                            SobLog.d(TAG,"ECASE_ASR_RECORD_DATA---"+isStart);
                            // Byte 0 of each audio payload is dropped and the rest is appended, so
                            // a payload of one byte or less adds nothing.
                            if(data != null && data.length > 1) {
                                byte[] audioData = new byte[data.length - 1];
                                System.arraycopy(data, 1, audioData, 0, audioData.length);
                                LogFormatter.log(new StringBuilder("ECASE_ASR_RECORD_DATA-all--"), audioAll.length, TAG);
                                audioAll = ByteTools.addBytes(audioAll, audioData);
                                // 压缩比: 解码后PCM帧字节数 / opus包字节数
                                int outFrameSize = 640;
                                int opusOutputSize = 40;
                                // opusInputPackageSize starts at 40 and is only overwritten by a
                                // START payload, so this branch runs unless that payload set it to
                                // 0. The ratio is then opusOutputPackageSize*2 over
                                // opusInputPackageSize, or 320*2/40 = 16 with the defaults.
                                if(opusInputPackageSize != 0) {
                                    outFrameSize = opusOutputPackageSize * 2;
                                    opusOutputSize = opusInputPackageSize;
                                }
                                // Bytes of 16 kHz 16-bit PCM in one send interval:
                                // 240*16000/1000*2 = 7680.
                                int sendIntervalBytes = audioSendIntervalMs*16000/1000*2;
                                // Dividing by the PCM-to-opus ratio gives the matching amount of
                                // opus data: 1*7680/16 = 480 bytes with the defaults. Audio is
                                // therefore forwarded in batches of at least 480 opus bytes.
                                int audioThresholdSize = audioChannels * sendIntervalBytes / (outFrameSize / opusOutputSize);
                                SobLog.d(TAG,"audioChannels--"+ audioChannels);
                                SobLog.d(TAG,"opusInputPackageSize--"+ opusInputPackageSize);
                                SobLog.d(TAG,"opusThresholdSize--"+ audioThresholdSize);
                                // Audio arriving while no session is active stays in audioAll and
                                // is discarded at the next session start.
                                if (audioAll.length >= audioThresholdSize && isStart) {
                                    AsrWsRequestFeed.getInstance().data(audioAll);
                                    audioAll = new byte[]{};
                                }
                            }
                            break;

                        case ECASE_ASR_RECORD_STOP:
                            // The STOP reply is sent first and always carries 0, whether or not a
                            // session was active.
                            byte[] resultData4 = new byte[2];
                            resultData4[0] = (byte) ECASE_ASR_RECORD_STOP_RSP;
                            resultData4[1] = (byte) 0;
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(75,bleData.getHeader().getMsgId(),resultData4);
                            SobLog.d(TAG,"ECASE_ASR_RECORD_STOP---"+isStart);
                            // For an active session, audio left below the threshold is flushed
                            // before stop so the tail of the utterance still reaches recognition.
                            if(isStart){
                                isStart = false;
                                if (audioAll.length > 0) {
                                    AsrWsRequestFeed.getInstance().data(audioAll);
                                }
                                audioAll = new byte[]{};
                                AsrWsRequestFeed.getInstance().stop();
                            }
                            break;

                        case ECASE_AIGC_GEN_START:
                            SobLog.d(TAG,"ECASE_AIGC_GEN_START---");
                            // Payload layout: byte 0 type, bytes 1 to 4 the id length low byte
                            // first, then the ASR request id. The length must be positive and
                            // match the payload exactly, so a 10-byte id needs a 15-byte payload.
                            if (data != null && data.length >= 5) {
                                int asrRequestIdLen = data[1] +
                                        (data[2] << 8) +
                                        (data[3] << 16) +
                                        (data[4] << 24);
                                if(asrRequestIdLen + 5 == data.length && asrRequestIdLen > 0) {
                                    String asrRequestId = new String(data, 5, asrRequestIdLen);
                                    // The prompt is the text stored for that id when its ASR
                                    // session finished. An unknown id or empty text is reported as
                                    // 9001, mapped to BT_ERROR_NO_TEXT, with an empty request id.
                                    if(!TextUtils.isEmpty(asrRequestId) && asrTextMap.containsKey(asrRequestId)) {
                                        String prompt = asrTextMap.get(asrRequestId);
                                        if(!TextUtils.isEmpty(prompt)) {
                                            SobLog.d(TAG,"ECASE_AIGC_GEN_START---ttsText--" + prompt);
                                            int maxStoreCount = BluetoothConfigManager.getInstance().getConfig().aiImage.maxStoreCount;
                                            int width = 0;
                                            int height = 0;
                                            width = BluetoothConfigManager.getInstance().getConfig().aiImage.originalWidth;
                                            height = BluetoothConfigManager.getInstance().getConfig().aiImage.originalHeight;
                                            int mainSize = width < height ? width : height;
                                            // When the shorter side is below 512, both sides are
                                            // multiplied by the smallest integer that lifts it to
                                            // at least 512, keeping the aspect ratio. For 240x320,
                                            // k = 512/240 = 2 with remainder 32, so k = 3 and the
                                            // request is 720x960; 256x256 gives exactly 2 and
                                            // 512x512.
                                            if(mainSize < 512) {
                                                int k = 512 / mainSize;
                                                int r = 512 % mainSize;
                                                k = k + (r>0 ? 1:0);
                                                width = width * k;
                                                height = height * k;
                                            }
                                            // The outcome arrives through mTextToImageCallback; no
                                            // reply to this message is sent here.
                                            TextToImageManager.getInstance().startTextToImage(
                                                    prompt, maxStoreCount, width,height, mTextToImageCallback);
                                        }else {
                                            SobLog.d(TAG,"ECASE_AIGC_GEN_START---ttsText empty");
                                            aigcGenResultRsp(false, 9001,"");
                                        }
                                    }else {
                                        SobLog.d(TAG,"ECASE_AIGC_GEN_START---asrRequestId not found");
                                        aigcGenResultRsp(false, 9001,"");
                                    }
                                }else {
                                    SobLog.d(TAG,"ECASE_AIGC_GEN_START---asrRequestIdLen invalid");
                                    // A length that does not match, or a payload shorter than five
                                    // bytes, is reported as 9000, mapped to BT_ERROR_UNKNOWN.
                                    aigcGenResultRsp(false, 9000,"");
                                }
                            }else {
                                SobLog.d(TAG,"ECASE_AIGC_GEN_START---datas invalid");
                                aigcGenResultRsp(false, 9000,"");
                            }
                            break;

                        case ECASE_AIGC_GEN_CANCEL:
                            SobLog.d(TAG,"ECASE_AIGC_GEN_CANCEL---");
                            // The reply carries 0 when the payload holds a well-formed id in the
                            // AIGC_GEN_START layout and the cancel was requested, and 1 otherwise.
                            // It is sent without waiting for the cancel to finish.
                            byte[] cancelRspData = new byte[2];
                            cancelRspData[0] = (byte) ECASE_AIGC_GEN_CANCEL_RSP;
                            cancelRspData[1] = (byte) 0;
                            if (data != null && data.length >= 5) {
                                int typeIdLen = data[1] +
                                        (data[2] << 8) +
                                        (data[3] << 16) +
                                        (data[4] << 24);
                                if(typeIdLen + 5 == data.length && typeIdLen > 0) {
                                    String typeId = new String(data, 5, typeIdLen);
                                    // The given id becomes currentAIGCRequestId, so a later
                                    // release passes it to cancelTextToImage as well.
                                    currentAIGCRequestId = typeId;
                                    TextToImageManager.getInstance().cancelTextToImage(typeId);
                                }else {
                                    cancelRspData[1] = (byte) 1;
                                }
                            }else {
                                cancelRspData[1] = (byte) 1;
                            }
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(75,bleData.getHeader().getMsgId(),cancelRspData);
                            break;

                        default:
                            // Unknown data types are logged and ignored.
                            LogFormatter.log(new StringBuilder("unknown msg what: "), msg.what, TAG);
                            break;
                    }
                    return;
                }
            };
            Looper.loop();
        }
    }

    /**
     * Sends GEN_START_RSP as a new request: byte 0 type, byte 1 0 for success or 1 for failure,
     * bytes 2 to 5 the id length low byte first, then the id. For "abc", success gives 9 bytes
     * starting 59 00 03 00 00 00. Its only caller passes true with a non-empty id.
     */
    private void aigcGenStartRsp(boolean isSucceed, String requestID) {
        byte[] resultData5;
        if(isSucceed && !TextUtils.isEmpty(requestID)) {
            resultData5 = new byte[6 + requestID.length()];
            resultData5[0] = (byte) ECASE_AIGC_GEN_START_RSP;
            int length = requestID.length();
            resultData5[1] = 0;
            resultData5[2] = (byte) (length & 0xff);
            resultData5[3] = (byte) (length >> 8 & 0xff);
            resultData5[4] = (byte) (length >> 16 & 0xff);
            resultData5[5] = (byte) (length >> 24 & 0xff);
            System.arraycopy(requestID.getBytes(),0,resultData5,6,requestID.length());
        }else {
            resultData5 = new byte[6 + requestID.length()];
            resultData5[0] = (byte) ECASE_AIGC_GEN_START_RSP;
            int length = requestID.length();
            resultData5[1] = 1;
            resultData5[2] = (byte) (length & 0xff);
            resultData5[3] = (byte) (length >> 8 & 0xff);
            resultData5[4] = (byte) (length >> 16 & 0xff);
            resultData5[5] = (byte) (length >> 24 & 0xff);
            System.arraycopy(requestID.getBytes(),0,resultData5,6,requestID.length());
        }
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75,resultData5);
    }

    /**
     * Sends the final GEN_RESULT frame in the same layout. Byte 1 is 0 only when isSucceed is true
     * and the id is non-empty; any other call, including success with an empty id, takes the
     * failure branch where errorCode is mapped. checkAllCompleted passes 0, so such a result shows
     * as BT_ERROR_UNKNOWN.
     */
    private void aigcGenResultRsp(boolean isSucceed,int errorCode,String requestID) {
        byte[] resultData6;
        if(isSucceed && !TextUtils.isEmpty(requestID)) {
            resultData6 = new byte[6 + requestID.length()];
            resultData6[0] = (byte) ECASE_AIGC_GEN_RESULT;
            int length = requestID.length();
            resultData6[1] = 0;
            resultData6[2] = (byte) (length & 0xff);
            resultData6[3] = (byte) (length >> 8 & 0xff);
            resultData6[4] = (byte) (length >> 16 & 0xff);
            resultData6[5] = (byte) (length >> 24 & 0xff);
            System.arraycopy(requestID.getBytes(),0,resultData6,6,requestID.length());
        }else {
            // A null or empty id yields a 6-byte frame with length 0 and no id bytes, as used by
            // the GEN_START validation failures.
            int length = TextUtils.isEmpty(requestID) ? 0 : requestID.length();
            resultData6 = new byte[6 + length];
            resultData6[0] = (byte) ECASE_AIGC_GEN_RESULT;
            resultData6[1] = (byte) AIGC_ERROR_TO_BT_ERROR_MAP.getOrDefault(errorCode, BT_ERROR_UNKNOWN).intValue();
            resultData6[2] = (byte) (length & 0xff);
            resultData6[3] = (byte) (length >> 8 & 0xff);
            resultData6[4] = (byte) (length >> 16 & 0xff);
            resultData6[5] = (byte) (length >> 24 & 0xff);
            if (length > 0) {
                System.arraycopy(requestID.getBytes(), 0, resultData6, 6, requestID.length());
            }
        }
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75,resultData6);
    }

    /**
     * 下载所有AIGC生成的图片
     *
     * @param urls 图片URL列表
     * @param currentAiGcRequestId 当前请求ID
     */
    private boolean downloadAigcImages(final List<String> urls, String currentAiGcRequestId) {
        // A null or empty list fails at once with 9003, mapped to BT_ERROR_REQUEST_FAILED, and no
        // counters change.
        if (null == urls || urls.isEmpty()) {
            aigcGenResultRsp(false, 9003,currentAiGcRequestId);
            return false;
        }

        // 线程安全地重置静态变量（同步 downloadLock）
        synchronized (downloadLock) {
            // Reset before any download of this batch is started, so every outcome of the batch
            // counts against the new total.
            sDownloadTotalCount = urls.size();
            sDownloadCompletedCount = 0;
            sDownloadSuccessCount = 0;
            sDownloadIsAllSuccess = true;
            AsrToAigcBtDataManager.sCurrentAigcRequestId = currentAiGcRequestId;
        }

        // 遍历任务列表
        int imageIndex = 0;
        for (String url : urls) {
            // 记录日志
            String path = FeedManager.getInstance().getFeedPathByType(257, false, imageIndex);
            SobLog.d(TAG, "Downloading aigc image: " + url +  ", path: " + path);

            // Copied into an effectively final local so the listener can use this image's index
            // after the loop has moved on.
            int finalImageIndex = imageIndex;
            // Cancel, failure and each terminal path of onSuccess add one to
            // sDownloadCompletedCount and call checkAllCompleted. The batch result is sent when
            // the last URL is accounted for.
            OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(),null).downloadUrgent(url, path, new OkHttpDownloader.DownloadListener() {
                @Override
                public void onCancel(String url, File mOutputFile) {
                    // A cancelled download counts as a failed image.
                    TaggedLogger.log("下载取消: ", url, TAG);
                    synchronized (downloadLock) {
                        sDownloadIsAllSuccess = false; // 取消算作失败
                        sDownloadCompletedCount++;
                        checkAllCompleted();
                    }
                }

                @Override
                public void onFailure(String url, File mOutputFile, Throwable err) {
                    SobLog.d(TAG, "下载失败: " + url + ", err: " + err.getMessage());
                    synchronized (downloadLock) {
                        sDownloadIsAllSuccess = false;
                        sDownloadCompletedCount++;
                        checkAllCompleted();
                    }
                }

                @Override
                public void onSuccess(String url, File mOutputFile) {
                        // An image counts as a success only once the downloaded file exists, a
                        // converter is configured and the converted output file exists.
                        try {
                            // 检查下载的文件是否存在
                            if (mOutputFile == null || !mOutputFile.exists()) {
                                SobLog.d(TAG, "download success but file not exist");
                                synchronized (downloadLock) {
                                    sDownloadIsAllSuccess = false;
                                    sDownloadCompletedCount++;
                                    checkAllCompleted();
                                }
                                return;
                            }

                            // 获取原始文件路径
                            String originalImagePath = mOutputFile.getAbsolutePath();

                            // 生成转换后的文件路径
                            String resizedImagePath = FeedManager.getInstance().getFeedPathByType(
                                    8, true, finalImageIndex);
                            File resizedImageFile = new File(resizedImagePath);

                            // 创建转换配置(目标尺寸取自蓝牙配置)
                            ImageConvertConfig convertConfig = new ImageConvertConfig();
                            // Conversion targets the configured size, not the enlarged size
                            // requested in AIGC_GEN_START. An image generated at 720x960 therefore
                            // has the configured 240x320 as its target.
                            convertConfig.targetWidth = BluetoothConfigManager.getInstance().getConfig().aiImage.originalWidth;
                            convertConfig.targetHeight = BluetoothConfigManager.getInstance().getConfig().aiImage.originalHeight;

                            // 调用BaseImageConverter进行转换
                            BaseImageConverter imageConverter = StarBurstSdk.getInstance().getImageConverter();
                            if (imageConverter != null) {
                                imageConverter.convert(
                                        sCurrentAigcRequestId,
                                        originalImagePath,
                                        resizedImagePath,
                                        convertConfig,
                                        new ImageConvertCallback() {
                                            @Override
                                            public void onSuccess(String taskId, String outputPath) {
                                                SobLog.d(TAG, "图片转换成功: " + outputPath);

                                                File outputFile = new File(outputPath);

                                                // 线程安全地更新状态
                                                synchronized (downloadLock) {
                                                    // A reported success without an output file still
                                                    // counts as completed, but it marks the batch as
                                                    // failed.
                                                    if (outputFile.exists()) {
                                                        sDownloadSuccessCount++;
                                                    } else {
                                                        sDownloadIsAllSuccess = false;
                                                    }
                                                    sDownloadCompletedCount++;
                                                    checkAllCompleted();
                                                }

                                                // 可选: 删除原始文件以节省空间
                                                if (mOutputFile.exists()) {
                                                    // The downloaded original is deleted only after a
                                                    // successful conversion; the converted file is kept.
                                                    boolean deleted = mOutputFile.delete();
                                                    SobLog.d(TAG,"删除原始文件: " + mOutputFile.getName() + ", 结果: " + deleted);
                                                }
                                            }

                                            @Override
                                            public void onFailure(String taskId, int errorCode, String message) {
                                                SobLog.d(TAG, "图片转换失败: code=" + errorCode + ", msg=" + message);

                                                // 线程安全地更新状态
                                                synchronized (downloadLock) {
                                                    // A conversion failure counts as completed and
                                                    // failed; both the partial output and the original
                                                    // are then removed.
                                                    sDownloadIsAllSuccess = false;
                                                    sDownloadCompletedCount++;
                                                    checkAllCompleted();
                                                }

                                                // 转换失败,删除可能产生的不完整文件
                                                if (resizedImageFile.exists()) {
                                                    resizedImageFile.delete();
                                                }
                                                if (mOutputFile.exists()) {
                                                    mOutputFile.delete();
                                                }
                                            }
                                        }
                                );
                            } else {
                                SobLog.d(TAG, "图片转换器未初始化（imageConverter == null）");

                                // 转换器未初始化,也要更新计数器
                                synchronized (downloadLock) {
                                    // Without a converter, the image is still counted as completed
                                    // so the batch can finish, and it marks the batch as failed.
                                    sDownloadIsAllSuccess = false;
                                    sDownloadCompletedCount++;
                                    checkAllCompleted();
                                }
                            }

                        } catch (Exception e) {
                            // Any exception in post-processing counts the image as completed and
                            // failed, then removes the downloaded file.
                            ExceptionLogger.log(e, new StringBuilder("下载后处理异常: "), TAG);

                            // 发生异常时更新计数器
                            synchronized (downloadLock) {
                                sDownloadIsAllSuccess = false;
                                sDownloadCompletedCount++;
                                checkAllCompleted();
                            }

                            // 异常时删除可能存在的文件
                            if (mOutputFile.exists()) {
                                mOutputFile.delete();
                            }
                        }
                }

                @Override
                public void onProgress(String url1, long progress, long total) {
                }

                @Override
                public void onStart(String url, File outputFile) {
                }

                /**
                 * 检查所有任务是否完成，全部完成后回传结果
                 */
                private void checkAllCompleted() {
                    // Re-entering downloadLock while the caller already holds it works because
                    // Java monitors are reentrant. With 3 URLs and one failure, the third outcome
                    // gives completed 3 and success 2, so a failure frame carrying
                    // BT_ERROR_UNKNOWN is sent.
                    synchronized (downloadLock) {
                        SobLog.d(TAG, "checkAllCompleted: sDownloadCompletedCount=" + sDownloadCompletedCount +
                                ", sDownloadTotalCount=" + sDownloadTotalCount +
                                ", sDownloadSuccessCount=" + sDownloadSuccessCount +
                                ", sDownloadIsAllSuccess=" + sDownloadIsAllSuccess);

                        if (sDownloadCompletedCount == sDownloadTotalCount) {
                            // Success needs both no failure flag and every image counted as a
                            // success.
                            final boolean success = sDownloadIsAllSuccess && (sDownloadSuccessCount == sDownloadTotalCount);
                            SobLog.d(TAG, "所有下载任务完成: 总任务数=" + sDownloadTotalCount +
                                    ", 成功数=" + sDownloadSuccessCount + ", 最终成功=" + success);

                            aigcGenResultRsp(success, 0,sCurrentAigcRequestId);
                        }
                    }
                }
            });

            imageIndex++;
        }

        return true;
    }
    /**
     * Posts a device message to the looper thread with the payload's data type as msg.what, which
     * selects the case there. Messages are dropped when the payload is null or the handler is not
     * yet created, that is, before init or before the new thread has assigned it.
     */
    public void handMsg(BleData bleData) {
        if(mAsrMsgHandler != null && bleData != null && bleData.getBlePayload() != null) {
            Message msg = mAsrMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
            msg.obj = bleData;
            mAsrMsgHandler.sendMessage(msg);
            SobLog.d(TAG,"handMsg--"+bleData.getBlePayload().getDataType());
        }
    }

    /**
     * Created once by init and not stopped by release, so later init calls reuse the same thread
     * and handler.
     */
    private AsrMsgLooperThread asrMsgLooperThread;
    /**
     * Assigned on the looper thread in run and read by handMsg on the caller's thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mAsrMsgHandler;
    /**
     * Resets session bookkeeping, including the id-to-text map, and starts the looper thread on
     * the first call only.
     */
    public void init() {
        isFirstJsonRecved = true;
        currentASRRequestId = "";
        currentASRTextResultAll = "";
        currentAIGCRequestId = "";
        asrTextMap.clear();
        ttsTextList.clear();
        aigcPollingRetryCount = 0;
        if(asrMsgLooperThread == null) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }
    }

    public void release() {
        // 清空状态前记下正在进行的AIGC请求，以便取消
        String pendingAigcRequestId = currentAIGCRequestId;
        isFirstJsonRecved = true;
        currentASRRequestId = "";
        currentASRTextResultAll = "";
        currentAIGCRequestId = "";
        asrTextMap.clear();
        ttsTextList.clear();
        asrTextCache = "";
        audioAll = new byte[]{};
        isStart = false;
        aigcPollingRetryCount = 0;

        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }

        // The stream is stopped only if AsrWsRequestFeed reports it as started, regardless of
        // isStart, which is already cleared above.
        if(AsrWsRequestFeed.getInstance().isStart()){
            AsrWsRequestFeed.getInstance().stop();
        }

        // With no generation in progress, nothing is cancelled.
        if (!TextUtils.isEmpty(pendingAigcRequestId)) {
            TextToImageManager.getInstance().cancelTextToImage(pendingAigcRequestId);
        }

        // 线程安全地重置所有静态变量（同步 downloadLock）
        synchronized (downloadLock) {
            // Download counters return to their idle values, the same values a fresh instance
            // starts with.
            sDownloadTotalCount = 0;
            sDownloadCompletedCount = 0;
            sDownloadSuccessCount = 0;
            sDownloadIsAllSuccess = true;
            AsrToAigcBtDataManager.sCurrentAigcRequestId = "";
        }
    }
}
