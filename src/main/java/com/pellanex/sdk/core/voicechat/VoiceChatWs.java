/*
 * Runs one voice-chat WebSocket session: callers open a dialog with start, stream audio through
 * data, and end it with stop or interrupt, or send a text turn with requestByText. Outgoing JSON
 * requests go through send, which writes straight to an open socket or otherwise queues the
 * request in pendingMessages and triggers connectWs; onOpen then sends the queue in order.
 * Incoming text frames are queued and handled one at a time on a single-thread executor by
 * handleMessage. handleMessage passes recognition, reply, emotion, intent, speaker-list,
 * sample-rate and error results to the registered callbacks, and forwards some of them to the
 * device over BLE. Binary frames carry TTS audio with a 16-byte header and are delivered only for
 * newestDialogId, the dialog counter that start, requestByText, interrupt and stop share. A
 * HandlerThread sends a heartbeat every 20 s while connected and reconnects 2 s after most closes.
 */
package com.pellanex.sdk.core.voicechat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.api.ISpeakerListCallback;
import com.pellanex.sdk.api.IVoiceChatCallback;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.FileNameBuilder;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.core.model.TtsSampleRate;
import com.pellanex.sdk.core.model.VoiceChatIntent;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TextRequest;
import com.pellanex.sdk.req.VcRequest;
import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.req.VoiceChatStartConfig;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.DataUtils;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton that holds all session state; public entry points call
 * ensureInitialized, directly or through start, requestByText and getSpeakerList, so the handler
 * thread and the connection exist before requests go out.
 */
public class VoiceChatWs {
    private static final String TAG = "VoiceChatWs";
    private static VoiceChatWs instance;
    private final Object wsLock = new Object();

    private final int MSG_END_TIMEOUT = 101;
    /**
     * The two codes the handler thread acts on: MSG_RECONNECT runs connectWs, and MSG_HEART sends
     * a heartbeat and reschedules itself.
     */
    private final int MSG_RECONNECT = 102;
    private final int MSG_HEART = 103;

    private OkHttpClient client;
    /**
     * Null until initHandlerThread builds it and again after release; other code reads it through
     * getHandler and checks for null before posting.
     */
    private volatile Handler handler;
    private HandlerThread handlerThread;
    private final Object handlerLock = new Object();

    /**
     * Maps emotion tag names from the server to the byte code placed in the emotion BLE frame;
     * tags missing from this map are not forwarded.
     */
    private HashMap<String, Integer> emotionMap = new HashMap<>();
    /**
     * Every packet actually sent during a started dialog is appended here; start resets it to
     * empty and stop writes it to a file.
     */
    private byte[] cacheAudio;
    private final AudioPacketAccumulator audioPacketAccumulator = new AudioPacketAccumulator();
    /**
     * Id of the current dialog, advanced by start and requestByText; incoming TTS audio for any
     * other dialog id is ignored.
     */
    private int newestDialogId;

    /**
     * Serialized form of the last start request; while it is empty, prefetch does nothing and
     * interrupt only resets the accumulator.
     */
    private String startJson;
    private int inputSize;
    private int outSize;
    private String format;
    private String codec;
    /**
     * 当前会话的唯一标识符
     */
    private String currentRequestId = "";

    /**
     * Shared by start and text requests so they belong to one server context; created from
     * NTP-adjusted time when empty and replaced by setVcSpeaker.
     */
    private String contextId;
    private VcSpeaker speaker;
    /**
     * Stored as given; start clamps it to the range 0.8 to 2.0 when building the request.
     */
    private float ttsSpeed = 1.0f;
    private ExecutorService messageProcessor =  Executors.newSingleThreadExecutor();
    /**
     * Incoming text frames wait here until the drain task on messageProcessor handles them in
     * arrival order.
     */
    private final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    /**
     * True while a drain task is scheduled or running, so processNextMessage never submits a
     * second one.
     */
    private volatile boolean isProcessing = false;
    
    /**
     * 存储采样率的缓存
     */
    private final LinkedHashMap<Integer, Integer> sampleRateCache = new LinkedHashMap<Integer, Integer>() {
        // Called after each put; with a limit of 2 and insertion order, putting dialog 5 after
        // dialogs 3 and 4 evicts dialog 3.
        @Override
        public boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
            return size() > 2; // 只保留最近的 2 条记录
        }
    };
    /**
     * Guarded by mLock; send fills it while the socket is not open and onOpen empties it.
     */
    private final Queue<String> pendingMessages = new LinkedList<>();
    /**
     * Set true only in onOpen; cleared by onClosing, onClosed, onFailure and close.
     */
    private boolean isOpen =false;
    private boolean stop =false;
    /**
     * True from start until stop, interrupt, a close or a failure; sendAudioPacket and data drop
     * audio while it is false.
     */
    private volatile boolean start =false;
    WebSocket ws ;
    /**
     * Copy-on-write list, so the many loops below can iterate while callbacks are added or
     * removed, including removal from inside the loop in start.
     */
    private final List<IVoiceChatCallback> iVoiceChatCallbacks = new CopyOnWriteArrayList<>();
    private AuthInfoRes myAuthInfoRes;
    private ISpeakerListCallback iSpeakerListCallback;
    private Context mContext;
    /**
     * Keeps connectWs from starting a second attempt while authentication or the handshake is
     * pending; cleared on open, close, failure, auth failure and release.
     */
    private volatile boolean isConnecting = false;
    private final Object connectionLock = new Object();
    /**
     * While true, incoming binary audio frames are dropped; interrupt sets it, and start and
     * requestByText clear it.
     */
    private boolean interrupt =false;

    private LanguageType vcLanguage = LanguageType.ZH_CN;

    /**
     * Takes the SDK context once; if it is null, connectWs returns without connecting, so requests
     * stay queued.
     */
    private VoiceChatWs(){
        mContext = StarBurstSdk.getInstance().getSdkContext();
    }

    /**
     * Guards pendingMessages and the open-or-queue decision in send, so a send cannot slip between
     * queued messages while onOpen flushes them.
     */
    private final Object mLock = new Object();

    private String asrCache ="";
    /**
     * Last full reply text, used so the device only receives the part that is new; cleared when a
     * conversation finishes and on each new connection or close.
     */
    private String responsCache ="";

    /**
     * Writes the given bytes to a new .opus file under the SDK path in device/vc, named from the
     * NTP-adjusted time, and tells each callback the path; returns the path, or the exception
     * message if writing or a callback fails.
     */
    private String saveFile(byte[] data) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        long time = NtpTimeSync.getAdjustedTime();
        Date date = new Date(time);
        String dateStr = sdf.format(date);
        String fileName = FileNameBuilder.build(
                dateStr,
                ".opus"
        );
        String filePath = AiAgentSdk.getInstance().getSdkPath()  + "device/vc/" + fileName;
        File file = new File(filePath);
        // Creates the missing parent directories before the file is created.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates a file that already exists with the same name.
            OutputStream os = new FileOutputStream(filePath);
            //保存的内容
            os.write(data, 0, data.length);
            os.flush();
            os.close();
            // Callbacks are notified only after the stream is closed, so the file is complete when
            // they read it.
            Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
            while (iterator.hasNext()) {
                IVoiceChatCallback iVoiceChatCallback = iterator.next();
                if (iVoiceChatCallback != null) {
                    iVoiceChatCallback.onAudioFileSave(filePath);
                }
            }
        } catch (Exception e) {
            SobLog.d(TAG, "saveLog--" + e.getMessage());
            return e.getMessage();
        }
        return filePath;
    }

    /**
     * Sink passed to the accumulator; packets are dropped unless the socket is open and a dialog
     * is started, and each sent packet is also appended to cacheAudio so stop can save exactly
     * what went out.
     */
    private void sendAudioPacket(byte[] packet) {
        if (!isOpen || !start || ws == null) {
            return;
        }

        LogFormatter.logFormatted(new StringBuilder("data--ws--"),packet.length,TAG);
        ws.send(ByteString.of(packet));
        cacheAudio = ByteTools.concatAll(cacheAudio, packet);
    }

    /**
     * Result arrives later through the speakerList branch of handleMessage; the stored callback
     * replaces any earlier one, and the call is ignored during an active dialog.
     */
    public void getSpeakerList(ISpeakerListCallback speakerListCallback) {
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }

        if (!AuthApiImpl.isAuthSuccess()) {
            if (speakerListCallback != null) {
                // Without authentication the caller gets an empty list at once and no request is
                // sent.
                speakerListCallback.onResult(new ArrayList<>());
            }
            return;
        }

        ensureInitialized();
        iSpeakerListCallback = speakerListCallback;
        VcRequest speakerListRequest = new VcRequest();
        speakerListRequest.setType("speakerList");
        String speakerJson = new Gson().toJson(speakerListRequest);
        TaggedLogger.log("getSpeakerList--" ,speakerJson,TAG);
        send(speakerJson);
    }

    /**
     * Run by the MSG_HEART handler; the isOpen check keeps a heartbeat from being queued in send
     * and starting a connection on its own.
     */
    public void heart() {
        if (!isOpen) {
            SobLog.d(TAG, "is not open");
            return;
        }
        VcRequest stopServerRequest = new VcRequest();
        stopServerRequest.setType("heartbeat");
        String stopServerJson = new Gson().toJson(stopServerRequest);
        TaggedLogger.log("hearbeat--" ,stopServerJson,TAG);
        send(stopServerJson);
    }

    /**
     * The parameter hides the field, so newestDialogId itself is not changed; the given id goes
     * into the state callback and the prefetch request.
     */
    public void prefetch(int newestDialogId) {
        if (TextUtils.isEmpty(startJson)) {
            return;
        }
        Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
        while (iterator.hasNext()) {
            IVoiceChatCallback iVoiceChatCallback = iterator.next();
            if (iVoiceChatCallback != null) {
                iVoiceChatCallback.onStateChange(newestDialogId, "prefetch");
            }
        }
        VcRequest prefetch = new VcRequest();
        prefetch.setType("prefetch");
        prefetch.setDialogId(newestDialogId);
        String prefetchJson = new Gson().toJson(prefetch);
        TaggedLogger.log("prefetch--" ,prefetchJson,TAG);
        send(prefetchJson);
    }

    public void requestByText(String text, boolean isTts) {
        requestByText(text, isTts, new VoiceChatStartConfig());
    }

    /**
     * Ignored without authentication; the speaker is read by later start and text requests, and
     * contextId is renewed so those requests begin a new server context.
     */
    public void setVcSpeaker(VcSpeaker vcSpeaker) {
        SobLog.d(TAG, "setVcSpeaker--" + new Gson().toJson(vcSpeaker));
        if(!AuthApiImpl.isAuthSuccess()){
            return;
        }
        speaker = vcSpeaker;

        // 设置新的 vcSpeaker 时更新 contextId
        contextId = "" + NtpTimeSync.getAdjustedTime();
        DebugLogger.log(new StringBuilder("contextId reset to ==> "), contextId, TAG);
    }

    public void start(int dialogId, String format, String codec, int inputSize, int outputSize) {
        start(dialogId, format, codec, inputSize, outputSize, new VoiceChatStartConfig());
    }

    /**
     * Does nothing unless a dialog is started; it reports the stop to callbacks, sends leftover
     * audio, sends the stop request and saves the audio that was sent.
     */
    public void stop() {
        if (!start) {
            SobLog.d(TAG, "is not starting");
            return;
        }
        Iterator<IVoiceChatCallback> startIterator = iVoiceChatCallbacks.iterator();
        while (startIterator.hasNext()) {
            IVoiceChatCallback iVoiceChatCallback = startIterator.next();
            if (iVoiceChatCallback != null) {
                iVoiceChatCallback.onStateChange(newestDialogId, "stop");
            }
        }
        // Must run before start is cleared, because sendAudioPacket drops packets once start is
        // false.
        audioPacketAccumulator.flush(this::sendAudioPacket);
        VcRequest stopServerRequest = new VcRequest();
        stopServerRequest.setType("stop");
        stopServerRequest.setDialogId(newestDialogId);
        String stopServerJson = new Gson().toJson(stopServerRequest);
        TaggedLogger.log("stop--" ,stopServerJson,TAG);
        send(stopServerJson);
        start = false;
        if (cacheAudio != null && cacheAudio.length > 0) {
            LogFormatter.logFormatted(new StringBuilder("saveFile--"),cacheAudio.length,TAG);
            saveFile(cacheAudio);
        }else{
            SobLog.d(TAG, "cacheAudio is empty");
        }
    }

    /**
     * Sends one text turn under a new dialog id, through the queue if the socket is closed.
     */
    public void requestByText(String text, boolean isTts, VoiceChatStartConfig config) {
        config = config == null ? new VoiceChatStartConfig() : config;
        ensureInitialized();
        Iterator<IVoiceChatCallback> startIterator = iVoiceChatCallbacks.iterator();
        while (startIterator.hasNext()) {
            IVoiceChatCallback iVoiceChatCallback = startIterator.next();
            if (iVoiceChatCallback != null) {
                // Reports the id this call is about to assign, computed the same way as below, so
                // listeners see the id the request will carry.
                iVoiceChatCallback.onStateChange(newestDialogId < 0 ? 2 : newestDialogId + 1, "start");
            }
        }
        // A negative counter jumps to 2, otherwise it advances by one: -1 gives 2 and 5 gives 6,
        // while 0 gives 1.
        if (newestDialogId < 0) {
            newestDialogId = 2;
        } else {
            newestDialogId++;
        }
        // Registers the new id with the device-side data manager as a text-request dialog before
        // the request is sent.
        VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);
        VoiceChatBtDataManager.getInstance().textRequest(newestDialogId);
        VoiceChatBtDataManager.getInstance().textRequestDialogIdMap.add(newestDialogId);
        TextRequest textRequest = new TextRequest();
        textRequest.setDialogId(newestDialogId);
        if (TextUtils.isEmpty(contextId)) {
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }
        textRequest.setContextId(contextId);
        textRequest.setText(text);
        textRequest.setTts(isTts);
        // The per-call language wins; otherwise the one set by setLanguage is used.
        textRequest.setLanguage((config.getLanguage() != null ? config.getLanguage() : vcLanguage).getLanguage());
        if (config.getTargetLanguage() != null) {
            textRequest.setTargetLanguage(config.getTargetLanguage().getLanguage());
        }
        if(!config.getPromptVars().isEmpty()) {
            textRequest.setPromptVars(config.getPromptVars());
        }
        if (!TextUtils.isEmpty(config.getLocation())) {
            textRequest.setLocation(config.getLocation());
        }

        // 设置 role
        if (speaker != null && !TextUtils.isEmpty(speaker.getRole())) {
            textRequest.setRole(speaker.getRole());
        }
        
        // 设置 ttsSpeakerId
        if (speaker != null && !TextUtils.isEmpty(speaker.getId())) {
            textRequest.setTtsSpeakerId(speaker.getId());
        }

        // Cleared so that the TTS audio for this reply is not dropped by the binary-frame handler.
        interrupt =false;
        SobLog.d(TAG, "start send text:" + text + ", data = " + new Gson().toJson(textRequest));
        // The text goes through send(), so it is queued until the socket is open.
        send(new Gson().toJson(textRequest));
        SobLog.d(TAG, "send text:" + text + " end");

    }

    /**
     * Opens an audio dialog: it ends any earlier dialog, picks the next dialog id, sets up the
     * accumulator for the codec and sizes, and sends a start request built from the config,
     * speaker and speed.
     */
    public void start(int dialogId, String format, String codec, int inputSize, int outputSize, VoiceChatStartConfig config) {
        config = config == null ? new VoiceChatStartConfig() : config;
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }
        // Sends an interrupt for the previous dialog once any start has happened; when the socket
        // is closed, the later start request removes that queued interrupt again in send.
        interrupt();
        ensureInitialized();
        Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
        while (iterator.hasNext()) {
            IVoiceChatCallback iVoiceChatCallback = iterator.next();
            if (iVoiceChatCallback != null) {
                // A callback that throws here is removed from the list; the copy-on-write list
                // lets the loop continue safely.
                try {
                    iVoiceChatCallback.onStateChange(dialogId, "start");
                }catch (Exception e) {
                    SobLog.d(TAG, "Callback onStateChange error" + e.getMessage());
                    removeVoiceChatCallback(iVoiceChatCallback);
                }
            }
        }
        // 初始化 contextId 如果为空
        if (TextUtils.isEmpty(contextId)) {
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }

        cacheAudio = new byte[0];
        SobLog.d(TAG, "start11111--newestDialogId--" + newestDialogId + "--dialogId--" + dialogId);
        // The server id never goes backwards: with newestDialogId 7 and dialogId 5 it becomes 8,
        // and with newestDialogId 3 and dialogId 5 it becomes 5.
        if (newestDialogId >= dialogId) {
            newestDialogId++;
            VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);
        } else {
            newestDialogId = dialogId;
        }
        // Records which caller dialog id the server-side id stands for, 8 to 5 in the first
        // example above.
        VoiceChatBtDataManager.getInstance().deviceAppDialogIdMap.put(newestDialogId,dialogId);
        this.format = format;
        this.codec = codec;
        this.inputSize = inputSize;
        this.outSize = outputSize;
        // Configured before start is set, so audio that data hands to the accumulator uses the new
        // codec and sizes.
        audioPacketAccumulator.configure(codec, inputSize, outputSize);
        interrupt =false;
        // Set before the request is sent so that audio passed to data right after this call is
        // accepted.
        start = true;
        VcRequest startServerRequest = new VcRequest();
        startServerRequest.setContextId(contextId);
        startServerRequest.setDialogId(newestDialogId);
        startServerRequest.setType("start");
        startServerRequest.setTts(true);
        startServerRequest.setDebugEnable(true);
        startServerRequest.setFormat(format);
        startServerRequest.setCodec(codec);
        if(StarBurstSdk.getInstance().getEnableEmotionSync()){
            startServerRequest.setEmotion(true);
        }
        startServerRequest.setLanguage((config.getLanguage() != null ? config.getLanguage() : vcLanguage).getLanguage());
        if (config.getTargetLanguage() != null) {
            startServerRequest.setTargetLanguage(config.getTargetLanguage().getLanguage());
        }
        if(!config.getPromptVars().isEmpty()){
            startServerRequest.setPromptVars(config.getPromptVars());
        }
        // Unlike requestByText, any non-null location is set here, including an empty one.
        if (config.getLocation() != null) {
            startServerRequest.setLocation(config.getLocation());
        }
        startServerRequest.setEndWindowSize(config.getEndWindowSize());
        // Opus 解码参数
        if ("opus".equals(codec) && "raw".equals(format)) {
            OpusExtraInfo extraInfo = new OpusExtraInfo();
            extraInfo.setDecodeOpus(true);
            extraInfo.setOpusInputPackageSize(inputSize);
            extraInfo.setOpusOutputPackageSize(outputSize);
            startServerRequest.setExtraInfo(extraInfo);
        }

        // 设置 role
        if (speaker != null && !TextUtils.isEmpty(speaker.getRole())) {
            startServerRequest.setRole(speaker.getRole());
        }

        // 设置 ttsSpeakerId
        if (speaker != null && !TextUtils.isEmpty(speaker.getId())) {
            startServerRequest.setTtsSpeakerId(speaker.getId());
        }

        // 设置 ttsSpeakerType
        if (speaker != null && "clone".equals(speaker.getType())) {
            startServerRequest.setTtsSpeakerType("clone");
        }
        // Speed is clamped to the range 0.8 to 2.0: 2.5 is sent as 2.0, 0.5 as 0.8, and 1.2
        // unchanged.
        if (ttsSpeed > 2.0f) {
            startServerRequest.setTtsSpeed(2.0f);
        } else {
            startServerRequest.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }
        // 设置 customPrompt
        if (!TextUtils.isEmpty(StarburstConfig.customPrompt)) {
            startServerRequest.setCustomPrompt(StarburstConfig.customPrompt);
        }

        // Kept so prefetch and interrupt know that a dialog has been started at least once.
        startJson = new Gson().toJson(startServerRequest);
        DebugLogger.log(new StringBuilder("startJson--"), startJson, TAG);

            send(startJson);
    }




    /**
     * Closes with the normal closure code and clears ws and isOpen in the finally block even if
     * closing throws; start and the pending queue are left as they are.
     */
    private void close() {
        synchronized (wsLock) {
            if (ws != null) {
                try {
                    SobLog.d(TAG, "close WebSocket, isOpen = " + isOpen);
                    ws.close(1000, "normal close");
                } catch (Exception e) {
                    SobLog.d(TAG, "close WebSocket failed: " + e.getMessage());
                } finally {
                    ws = null;
                    isOpen = false;
                }
            } else {
                SobLog.d(TAG, "close: ws already null or closed");
            }
        }
    }

    /**
     * Starts a connection only when none is open or pending: auth info is fetched asynchronously,
     * and its success path opens the socket through initWs.
     */
    private synchronized void connectWs(){

        if (mContext == null ) {
            return;
        }
        // The check and the setting of isConnecting happen under one lock, so two threads cannot
        // both start an attempt.
        synchronized (connectionLock) {
            if (isOpen) {
                SobLog.d(TAG, "[连接复用] 检测到活跃连接");
                return;
            }

            if (isConnecting) {
                SobLog.d(TAG, "[重复拦截] 已在连接中，拒绝重复请求");
                return;
            }
            isConnecting = true;
        }
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                Log.d(TAG, "handler: " + handler);
                myAuthInfoRes = authInfo;
                synchronized (connectionLock) {
                    myAuthInfoRes = authInfo;
                    if (getHandler() != null) {
                        // Cancels a queued reconnect, since a connection attempt is already under
                        // way.
                        getHandler().removeMessages(MSG_RECONNECT);
                    }
                    initWs();
                }
            }

            @Override
            public void onLoadFailed() {
                SobLog.d(TAG, "AuthInfoManager.getAuthInfo onLoadFailed... ");
                synchronized (connectionLock) {
                    isConnecting = false;
                }
            }
        });
    }

    /**
     * Returns the JSON type field, or an empty string when the text does not parse or has no type;
     * send uses it to remove duplicate queued requests.
     */
    private String extractMessageType(String message) {
        try {
            JsonObject jsonObject = JsonUtils.stringToObject(message, JsonObject.class);
            SobLog.d(TAG, "extractMessageType--" + jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    private Handler getHandler() {
        synchronized (handlerLock) {
            return handler;
        }
    }

    /**
     * Creates the instance on first use.
     */
    public static VoiceChatWs getInstance() {
        if (instance == null) {
            instance = new VoiceChatWs();
        }
        return instance;
    }

    /**
     * Builds a new single-thread executor when release has shut the old one down, so incoming text
     * can still be processed afterward.
     */
    private synchronized ExecutorService getOrCreateMessageProcessor() {
        if (messageProcessor == null || messageProcessor.isShutdown() || messageProcessor.isTerminated()) {
            messageProcessor = Executors.newSingleThreadExecutor();
        }
        return messageProcessor;
    }

    /**
     * Dispatches one server JSON message; a message with code 200 may carry several sections at
     * once, and each section is checked on its own.
     */
    private void handleMessage(String text) {
        try{
            JSONObject jsonObject = new JSONObject(text);
            SobLog.d(TAG, "Received JSON start ");
            // A missing code, or any required field read with getInt, getBoolean or getString,
            // throws JSONException and ends in the -1002 error below.
            int code = jsonObject.getInt("code");
            if (code ==200) {
                if(jsonObject.has("textResult")) {
                    String textResult =jsonObject.getString("textResult");
                    // Empty text and the literal string null are skipped for callbacks and device
                    // sync.
                    if (!TextUtils.isEmpty(textResult) && !textResult.equals("null")) {
                        boolean definite = jsonObject.getBoolean("definite");
                        boolean isAsrFinish = jsonObject.has("isAsrFinish") ? jsonObject.getBoolean("isAsrFinish") : false;
                        int dialogId = jsonObject.getInt("dialogId");
                        Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                        while (iterator.hasNext()) {
                            IVoiceChatCallback iVoiceChatCallback = iterator.next();
                            iVoiceChatCallback.onAsr(dialogId, definite, textResult);
                        }
                        if (definite) {
                            int definiteIndex = jsonObject.has("definiteIndex") ? jsonObject.getInt("definiteIndex") : 0;
                            BleMsgManager.getInstance().synchronizedMsgToDevice2(0, dialogId, definiteIndex, definite, 0, 1,textResult);
                        }
                        // A final result clears the cached partial text; a partial result replaces
                        // it.
                        if (definite) {
                            asrCache = "";
                        } else {
                            asrCache = textResult;
                        }
                    }
                    // Runs whenever textResult is present, even when the text was skipped above; a
                    // final result sends a frame of two fixed head bytes followed by the 4-byte
                    // dialog id from ByteTools.little_intToByte.
                    boolean definite = jsonObject.getBoolean("definite");
                    if(definite) {
                        byte[] head = new byte[]{0x0c, 0x00};
                        byte[] dialogId = ByteTools.little_intToByte(jsonObject.getInt("dialogId"), 4);
                        byte[][] parts = {head, dialogId};
                        byte[] message = ByteTools.concatAll(parts);
                        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, message);
                        asrCache = "";
                    }
                }
                if(jsonObject.has("responseText")) {
                    String responseText =jsonObject.getString("responseText");
                    if (!TextUtils.isEmpty(responseText) && !responseText.equals("null")) {
                        boolean conversationFinish = jsonObject.getBoolean("conversationFinish");
                        int dialogId = jsonObject.getInt("dialogId");
                        Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                        while (iterator.hasNext()) {
                            IVoiceChatCallback iVoiceChatCallback = iterator.next();
                            Log.d(TAG, "dialogId = " + dialogId + ", responseText = " + responseText);
                            if (iVoiceChatCallback != null) {
                                iVoiceChatCallback.onResponse(dialogId,conversationFinish,responseText);
                            }
                        }
                        // 只把相对上一次新增的部分同步给设备
                        String deviceText = responseText;
                        // Only the growth since the last response goes to the device. For example,
                        // cache "Hello" and response "Hello world" send " world". Only the
                        // cached prefix is removed.
                        if (!TextUtils.isEmpty(responsCache) && responseText.startsWith(responsCache)) {
                            deviceText = responseText.substring(responsCache.length());
                        }

                        // The full text becomes the new baseline after the delta is computed; it
                        // is reset when the conversation finishes, so the next conversation is
                        // sent in full.
                        responsCache = responseText;
                        int definiteIndex = jsonObject.has("definiteIndex") ? jsonObject.getInt("definiteIndex") : 0;
                        BleMsgManager.getInstance().synchronizedMsgToDevice2(1, dialogId, definiteIndex, conversationFinish, 0, 1, deviceText);
                        if(conversationFinish){
                            responsCache = "";
                        }
                    }
                }
                if(jsonObject.has("tagType") && jsonObject.has("tagContent")) {
                    String type = jsonObject.getString("tagType");
                    String content =jsonObject.getString("tagContent");
                    if(type.equals("emotion")){
                        // Only tags found in emotionMap are forwarded to the device.
                        if (!TextUtils.isEmpty(content) && emotionMap.containsKey(content)) {
                            SobLog.d(TAG, "emotion--" + content);
                            // Frame layout: two head bytes, the dialog id as 2 bytes, then 0x01
                            // and the low byte of the code; for example Sad maps to 1 and gives a
                            // last byte of 0x01.
                            byte[] head = new byte[]{0x02, 0x00};
                            int dialogId = jsonObject.getInt("dialogId");
                            int emotion = emotionMap.get(content);
                            byte[] dialogIdH = ByteTools.little_intToByte(dialogId, 2);
                            byte[] emotionH = new byte[]{0x01, (byte) (emotion & 0xFF)};
                            byte[][] parts = {head, dialogIdH, emotionH};
                            byte[] btMessage = ByteTools.concatAll(parts);
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, btMessage);
                        }
                    }else if(type.equals("intent")){
                        SobLog.d(TAG, "text = " + text + "tagContent = " + content);

                        // tagContent must be JSON for VoiceChatIntent; parse failures are printed
                        // and dropped, and callbacks get newestDialogId and the whole raw message.
                        if(!TextUtils.isEmpty(content) && !content.equals("null")){
                            try {
                                VoiceChatIntent voiceChatIntent = new Gson().fromJson(content,VoiceChatIntent.class);
                                Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                                while (iterator.hasNext()) {
                                    IVoiceChatCallback iVoiceChatCallback = iterator.next();
                                    iVoiceChatCallback.onIntent(voiceChatIntent,newestDialogId, text);
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                if(jsonObject.has("speakerList")) {
                    List<VcSpeaker> vcSpeakers = JsonUtils.stringToList(jsonObject.getJSONArray("speakerList")
                            .toString(), VcSpeaker.class);
                    if(iSpeakerListCallback != null){
                        // A null parse result is passed on as an empty list.
                        iSpeakerListCallback.onResult(vcSpeakers == null ? new ArrayList<>() : vcSpeakers);
                    }
                }
            } else if (code == 20000) {
                SobLog.d(TAG, "20000 old version data");
                // Old version data
            } else if (code == 600001) {
                // TTS sample rate notification
                TtsSampleRate ttsSampleRate = new Gson().fromJson(text, TtsSampleRate.class);
                if (ttsSampleRate != null && ttsSampleRate.getPlayAudioSampleRate() > 0) {
                    int dialogId = ttsSampleRate.getDialogId();
                    int sampleRate = ttsSampleRate.getPlayAudioSampleRate();

                    synchronized (this) {
                        // A new requestId empties the cache, so rates from an earlier request are
                        // not reused for the same dialog id.
                        if (!TextUtils.equals(this.currentRequestId, ttsSampleRate.getRequestId())) {
                            this.currentRequestId = ttsSampleRate.getRequestId();
                            sampleRateCache.clear();
                        }
                        // Written under the same lock the binary-frame handler uses to read the
                        // cache.
                        sampleRateCache.put(dialogId, sampleRate);
                    }
                    
                    Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                    while (iterator.hasNext()) {
                        IVoiceChatCallback iVoiceChatCallback = iterator.next();
                        iVoiceChatCallback.onTtsSampleRate(dialogId, sampleRate);
                    }
                }
            } else if (code == 7999) {
                SobLog.d(TAG, "7999，屏蔽");
                // 屏蔽
            } else {
                // Any other code is reported to callbacks with the message's msg field.
                Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                while (iterator.hasNext()) {
                    IVoiceChatCallback iVoiceChatCallback = iterator.next();
                    if (iVoiceChatCallback != null) {
                        iVoiceChatCallback.onError(code,jsonObject.getString("msg"));
                    }
                }
            }
            SobLog.d(TAG, "Received JSON over ");
        }catch (JSONException e) {
            e.printStackTrace();
            Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
            while (iterator.hasNext()) {
                IVoiceChatCallback iVoiceChatCallback = iterator.next();
                if (iVoiceChatCallback != null) {
                    iVoiceChatCallback.onError(-1002,"Received JSONException");
                }
            }
            SobLog.d(TAG, "Received JSONException " + e.getMessage());
        }
    }

    /**
     * Fills the tag-to-code table; it runs on every initHandlerThread call, and the repeated puts
     * overwrite the same keys.
     */
    private void initEmotion(){
        emotionMap.put("Happy", 0);
        emotionMap.put("Sad", 1);
        emotionMap.put("Caring", 2);
        emotionMap.put("Surprised", 3);
        emotionMap.put("Afraid", 4);
        emotionMap.put("Disgusted", 5);
        emotionMap.put("Confused", 6);
        emotionMap.put("Bored", 7);
        emotionMap.put("Tired", 8);
        emotionMap.put("Curious", 9);
        emotionMap.put("Relaxed", 10);
        emotionMap.put("Smiling", 11);
        emotionMap.put("Frowning", 12);
        emotionMap.put("Grimacing", 13);
        emotionMap.put("Winking", 14);
        emotionMap.put("Neutral", 15);
        emotionMap.put("Pensive", 16);
        emotionMap.put("Amused", 17);
        emotionMap.put("Doubtful", 18);
        emotionMap.put("Angry", 19);
        emotionMap.put("Unknow", 0xFF);
        emotionMap.put("Default smiling", 0xFE);
        emotionMap.put("Default content Face", 0xFD);
        emotionMap.put("Default thinking Face", 0xFC);

    }

    /**
     * Starts the handler thread once and builds the handler that serves reconnect and heartbeat
     * messages.
     */
    private void initHandlerThread() {
        initEmotion();
        synchronized (handlerLock) {
            if (handlerThread != null) {
                return;
            }
            handlerThread = new HandlerThread("VoiceChatWs-Handler");
            handlerThread.start();

            Looper looper = handlerThread.getLooper();
            if (looper == null) {
                // 给最多2秒尝试获取Looper
                for (int i = 0; i < 20 && looper == null; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    looper = handlerThread.getLooper();
                }
            }

            // On failure the handler stays null, so code that checks getHandler skips reconnects
            // and heartbeats.
            if (looper == null) {
                SobLog.d(TAG, "Looper still null, initHandlerThread failed!");
                return;
            }

            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RECONNECT:
                            SobLog.d(TAG, "MSG_RECONNECT--" + startJson);
                            connectWs();
                            break;
                        case MSG_HEART:
                            heart();
                            // Keeps heartbeats going every 20 s until onClosing, onClosed,
                            // onFailure or release removes MSG_HEART.
                            sendEmptyMessageDelayed(MSG_HEART, 20000);
                            break;
                    }
                }
            };
        }
    }

    /**
     * Opens the socket with auth headers; it runs only from connectWs's auth success path, under
     * connectionLock, and returns early if already open.
     */
    private void initWs() {
        SobLog.d(TAG, "initWs  ");
        // 连接复用检查
        synchronized (connectionLock) {
            if (isOpen) {
                SobLog.d(TAG, "Already connected, reuse existing connection");
                return;
            }
            // A client derived from the shared OkHttp client, so it shares that client's settings.
            OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
            if (getHandler() != null) {
                getHandler().removeMessages(MSG_RECONNECT); // 清理遗留消息
            }
            // A fresh connection starts with no cached partial or reply text.
            asrCache ="";
            responsCache ="";
            client = builder.build();
            String targetUrl = NetworkConstants.getChatWebSocketUrl();

            SobLog.d(TAG, "targetUrl ==> " + targetUrl);
            SobLog.d(TAG, "appId==>" + myAuthInfoRes.getAppId()  + ", token=>***" +", productKey = " + myAuthInfoRes.getProductKey() + ", deviceName==>" + myAuthInfoRes.getDeviceName() +", timestamp==>" + AliAgentImpl.sGetSignTimestamp + "sign==>***");
            Request.Builder requestBuilder = new Request.Builder().url(targetUrl);
            // The headers carry the identity and signature from the auth info plus the shared
            // signing timestamp; the log line above masks the token and the signature.
            requestBuilder
                    .addHeader("appId", myAuthInfoRes.getAppId())
                    .addHeader("token", myAuthInfoRes.getToken())
                    .addHeader("productKey", myAuthInfoRes.getProductKey())
                    .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                    .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                    .addHeader("sign", myAuthInfoRes.getBusinessSign())
                    .addHeader("signMethod", "hmacsha256");

            // 添加 debugConfig 中的所有参数
            if (StarburstConfig.debugConfig != null) {
                SobLog.d(TAG, "addHeader ==> " + new Gson().toJson( StarburstConfig.debugConfig));
                // Each debug entry becomes an extra request header.
                for (String key : StarburstConfig.debugConfig.keySet()) {
                    String value = StarburstConfig.debugConfig.get(key);
                    requestBuilder.addHeader(key, value);
                    SobLog.d(TAG, "addHeader ==> " + key +"==>" + value );
                }
            }

            Request request = requestBuilder.build();
            ws = client.newWebSocket(request, new WebSocketListener() {

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    TaggedLogger.log("onMessage text: ",text,TAG);
                    // 将消息添加到队列中
                    messageQueue.offer(text);
                    processNextMessage();
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {

                    byte[] data = bytes.toByteArray();  // 转成 byte[]
                    SobLog.d(TAG, "onMessage interrupt--" + interrupt);
                    // Audio that arrives after an interrupt is discarded until start or
                    // requestByText clears the flag.
                    if (interrupt) {
                        return;
                    }
                    if (data == null) {
                        return;
                    }
                    // Frame layout: bytes 0 to 3 hold the dialog id, 4 to 7 the packet index, 8 to
                    // 15 a timestamp, and the rest is audio, so a 336-byte frame carries 320 audio
                    // bytes.
                    byte[] dialogIdBuffer = new byte[4];
                    byte[] indexBuffer = new byte[4];
                    byte[] timestampBuffer = new byte[8];
                    byte[] audioBuffer = new byte[data.length - 16];

                    SobLog.d(TAG, "Received message: audio--dialogId--" + ByteTools.byteArrToHex(dialogIdBuffer)+"-index-"+ByteTools.byteArrToHex(indexBuffer)+"--"+ data.length+"--"+     audioBuffer.length);
                    System.arraycopy(data, 0, dialogIdBuffer, 0, 4);
                    System.arraycopy(data, 4, indexBuffer, 0, 4);
                    System.arraycopy(data, 8, timestampBuffer, 0, 8);
                    System.arraycopy(data, 16, audioBuffer, 0, audioBuffer.length);

                    int dialogId = ByteTools.little_bytesToInt(dialogIdBuffer);
                    int index = ByteTools.little_bytesToInt(indexBuffer);
                    boolean isTtsLastPackage = DataUtils.isTtsLastPackage(audioBuffer);
                    if(isTtsLastPackage){
                        LogHelper.logWithIndex("检测到语音传输结束标志 | dialogId = ",dialogId,TAG);
                    }
                    String description = "onMessage tts data: " +
                            "dialogId = " + dialogId +
                            ", newestDialogId = " + newestDialogId +
                            ", index = " + index +
                            ", audio length = " + audioBuffer.length +
                            ", isTtsLastPackage = " + isTtsLastPackage +
                            ",iVoiceChatCallbacks.size = " + iVoiceChatCallbacks.size();
                    SobLog.d(TAG, description);
                    // Audio for any dialog other than the current one is ignored.
                    if (dialogId == newestDialogId) {
                        // Uses the rate from the most recent sample-rate message for this dialog,
                        // or 16000 if none was received.
                        int sampleRate = 16000; // 默认采样率

                        // 尝试获取采样率
                        synchronized (VoiceChatWs.this) {
                            if (sampleRateCache.containsKey(dialogId)) {
                                Integer cachedSampleRate = sampleRateCache.get(dialogId);
                                sampleRate = cachedSampleRate != null ? cachedSampleRate : 16000;
                            }
                        }

                        Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                        while (iterator.hasNext()) {
                            IVoiceChatCallback iVoiceChatCallback = iterator.next();
                            if (iVoiceChatCallback != null) {
                                iVoiceChatCallback.onSpeech(index, dialogId, sampleRate, audioBuffer);
                            } else {
                                SobLog.d(TAG, "iVoiceChatCallback is null");
                            }
                        }
                        // Audio goes to the BLE TTS path only when A2DP is not supported, together
                        // with the last-package flag.
                        if(!StarBurstSdk.getInstance().isSupportA2dp()) {
                                TtsBtDataManager.getInstance().enqueuePcmData(audioBuffer, isTtsLastPackage);
                        }
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    SobLog.d(TAG, "Connection closed: " + code + ", reason--" + reason);

                    // Clears connection state so that the next send queues its message and
                    // connects again.
                    synchronized (connectionLock) {
                        isOpen = false;
                        isConnecting = false;
                        ws = null;
                    }
                    start = false;
                    asrCache ="";
                    responsCache ="";
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                    }
                    // A close code of 1001 does not reconnect; any other code schedules one
                    // reconnect after 2 s, replacing any pending one.
                    if (code != 1001) {
                        if (getHandler() != null) {
                            getHandler().removeMessages(MSG_RECONNECT);
                            getHandler().sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
                        }
                    }
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    SobLog.d(TAG, "onClosing.." + code + ", reason = " + reason);
                    // Marks the socket not open as soon as closing begins, so send queues instead
                    // of writing to a closing socket.
                    isOpen = false;
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    SobLog.d(TAG, "Error connecting to the server: " + t.toString());

                    synchronized (connectionLock) {
                        isOpen = false;
                        isConnecting = false;
                        ws = null;
                    }
                    AuthInfoManager.handleUnauthorized(mContext, myAuthInfoRes, t , response);
                    isOpen = false;
                    start = false;
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                    }
                    Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                    while (iterator.hasNext()) {
                        IVoiceChatCallback iVoiceChatCallback = iterator.next();
                        iVoiceChatCallback.onError(-1001,t.toString());
                    }
                    ws = null;
                }

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    SobLog.d(TAG, "Connected to the server ");
                    synchronized (connectionLock) {
                        isOpen = true;
                        isConnecting = false;
                    }
                    // The backlog goes out in FIFO order through the socket passed in; send holds
                    // the same lock, so new messages wait until the backlog is sent.
                    synchronized (mLock) {
                        while (!pendingMessages.isEmpty()) {
                            webSocket.send(Objects.requireNonNull(pendingMessages.poll()));
                        }
                    }
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_RECONNECT);
                    }
                    SobLog.d(TAG, "onOpen--");
                    Iterator<IVoiceChatCallback> iterator = iVoiceChatCallbacks.iterator();
                    while (iterator.hasNext()) {
                        IVoiceChatCallback iVoiceChatCallback = iterator.next();
                        if (iVoiceChatCallback != null) {
                            iVoiceChatCallback.onOpen();
                        }
                    }
                    if (getHandler() != null) {
                        getHandler().removeMessages(MSG_HEART);
                        getHandler().sendEmptyMessageDelayed(MSG_HEART, 20000);
                    }
                }
            });
        }
    }

    /**
     * Submits at most one drain task; when that task ends, it calls this method again to pick up
     * messages that arrived after its loop saw an empty queue but before isProcessing was cleared.
     */
    private synchronized void processNextMessage() {
        if (isProcessing || messageQueue.isEmpty()) {
            return;
        }

        isProcessing = true;
        getOrCreateMessageProcessor().execute(() -> {
            try {
                while (!messageQueue.isEmpty()) {
                    String message = messageQueue.poll();
                    handleMessage(message);
                }
            } finally {
                isProcessing = false;
                processNextMessage();
            }
        });
    }

    /**
     * Writes directly when open; otherwise it queues the message and triggers a connection.
     */
    private void send(String message) {
        synchronized (mLock) {
            if (ws != null && isOpen) {
                ws.send(message);
            } else {
                String message_type = extractMessageType(message);
                // A queued start removes everything except speakerList requests: a queue of
                // speakerList and interrupt followed by start becomes speakerList and start.
                if ("start".equals(message_type)) {
                    // 发送 "start" 时移除所有非 "speakerList" 的消息
                    pendingMessages.removeIf(msg -> !"speakerList".equals(extractMessageType(msg)));
                } else if ("speakerList".equals(message_type)) {
                    // 发送 "speakerList" 时移除所有 "speakerList" 的消息
                    pendingMessages.removeIf(msg -> "speakerList".equals(extractMessageType(msg)));
                }
                pendingMessages.offer(message);
                connectWs(); // 尝试连接 WebSocket
            }
        }
    }

    /**
     * Null is ignored; adding the same callback twice makes it receive each event twice.
     */
    public void addVoiceChatCallback(IVoiceChatCallback iVoiceChatCallback) {
        if (iVoiceChatCallback != null) {
            iVoiceChatCallbacks.add(iVoiceChatCallback);
        }
    }

    /**
     * Audio is buffered by the accumulator, which hands packets to sendAudioPacket; calls made
     * while closed or not started are dropped.
     */
    public void data(byte[] audio) {
        if (isOpen && start) {
            audioPacketAccumulator.append(audio, this::sendAudioPacket);
        }
    }

    /**
     * 确保 VoiceChatWs 已初始化并可以使用
     * 如果 WebSocket 没有打开，则尝试重新连接
     */
    public synchronized void ensureInitialized() {
        // Starts the handler thread if it or its handler is missing, then connects if the socket
        // is not open.
        if (handlerThread == null || handler == null) {
            SobLog.d(TAG, "ensureInitialized: start handler thread");
            initHandlerThread();
        }
        if (!isOpen && mContext != null) {
            SobLog.d(TAG, "ensureInitialized: connect ws");
            connectWs();
        }
    }

    /**
     * Ends the current dialog at once: buffered audio is reset rather than sent, later TTS frames
     * are dropped, and the recorded audio is not saved.
     */
    public void interrupt() {
        // Before any start, there is no dialog to interrupt, so only the accumulator is reset.
        if (TextUtils.isEmpty(startJson)) {
            audioPacketAccumulator.reset();
            return;
        }
        Iterator<IVoiceChatCallback> startIterator = iVoiceChatCallbacks.iterator();
        while (startIterator.hasNext()) {
            IVoiceChatCallback iVoiceChatCallback = startIterator.next();
            if (iVoiceChatCallback != null) {
                iVoiceChatCallback.onStateChange(newestDialogId, "interrupt");
            }
        }
        // Set before the request is sent so that audio already in flight for this dialog is
        // dropped.
        interrupt = true;
        audioPacketAccumulator.reset();
        VcRequest interruptServerRequest = new VcRequest();
        interruptServerRequest.setDialogId(newestDialogId);
        interruptServerRequest.setType("interrupt");
        String interruptServerJson = new Gson().toJson(interruptServerRequest);
        SobLog.d(TAG, "interrupt--" + stop);
        send(interruptServerJson);
        start = false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isStart() {
        return start;
    }

    /**
     * 释放资源
     */
    public void release() {
        // 1. 释放线程池资源
        messageProcessor.shutdownNow();

        // 2. 清理回调
        iVoiceChatCallbacks.clear();
        iSpeakerListCallback = null;

        // 3. 清理消息队列
        pendingMessages.clear();

        // 4. 重置音频包累积器
        audioPacketAccumulator.reset();

        // 5. 重置状态
        newestDialogId = 0;

        // 6. 关闭 WebSocket 连接
        synchronized (connectionLock) {
            isConnecting = false;
            close();
        }

        // 7. 释放 Handler 和 HandlerThread
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    public void removeVoiceChatCallback(IVoiceChatCallback iVoiceChatCallback) {
        if (iVoiceChatCallback != null) {
            iVoiceChatCallbacks.remove(iVoiceChatCallback);
        }
    }

    /**
     * Default language for later requests whose config gives none.
     */
    public void setLanguage(LanguageType language) {
        this.vcLanguage = language;

    }

    /**
     * Applied, clamped, the next time start builds a request.
     */
    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }
}
