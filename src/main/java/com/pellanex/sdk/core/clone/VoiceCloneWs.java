/*
 * Runs a voice-clone session over a WebSocket. The caller picks a sample sentence with
 * getCloneText, calls start, streams PCM through data, then calls finishSend; after that the
 * server is polled with query messages until it reports a result, which reaches
 * IVoiceCloneCallback. Connections open lazily: send queues messages while the socket is closed
 * and calls connectWs, which loads auth info before initWs builds the authenticated socket, and
 * onOpen flushes the queue. A private Looper thread owns the handler that runs delayed query and
 * reconnect work. The flags start and isfinish, together with sampleText and cacheAudio, carry
 * session state between these calls. Binary frames from the server are played through AudioPlayer.
 */
package com.pellanex.sdk.core.clone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.IVoiceCloneCallback;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.FileNameBuilder;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.AudioPlayer;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * websocket 管理类
 */
public class VoiceCloneWs {
    private static final String TAG = "VoiceCloneWs";
    /**
     * Created on the first getInstance call; the constructor runs init, which starts the looper
     * thread.
     */
    private static VoiceCloneWs instance;
    private AuthInfoRes myAuthInfoRes;
    private OkHttpClient client;
    private AsrMsgLooperThread asrMsgLooperThread;
    private final int MSG_QUERY = 101;
    private final int MSG_RECONNECT = 102;
    private Handler handler;
    private Context mContext;
    private AudioPlayer player;
    /**
     * Holds every PCM chunk sent since start, concatenated; it is reset by start and again after
     * saveFile succeeds.
     */
    private byte[] cacheAudio;
    /**
     * Set by getCloneText, required by start and sent with every query; it is cleared to "" once
     * the server reports a final result.
     */
    private String sampleText;
    /**
     * Five fixed sample sentences; getCloneText picks one at random for the user to read aloud.
     */
    private String[] cloneText = new String[]{"我最喜欢的事情就是学习啦，我每天都会看书，学各种知识，希望变得更聪明",
            "我居然才知道！景山公园的门票居然只要两块钱，也太便宜了吧！而且爬到顶就能看到故宫",
            "对我来说，这道菜最好吃，因为放了很多醋，比较符合我的胃口，而且经济实惠",
            "你说的没错呀，我周末也去看了，这部电影可以称得上是5年内最好的动作片了",
            "哇。你今天的穿搭和平时很不一样，特别像一个明星！很适合你，以后要多走这种风格呀。"
    };

    public static VoiceCloneWs getInstance() {
        if (instance == null) {
            instance = new VoiceCloneWs();
        }
        return instance;
    }

    private IVoiceCloneCallback iVoiceCloneCallback;

    public void setiVoiceCloneCallback(IVoiceCloneCallback iVoiceCloneCallback) {
        this.iVoiceCloneCallback = iVoiceCloneCallback;
    }

    /**
     * 跟服务器端的链接
     */
    volatile WebSocket ws;

    /**
     * run prepares a Looper before creating handler, so MSG_QUERY and MSG_RECONNECT work runs on
     * this thread; handler stays null until run has executed, which is why callers check it.
     */
    public class AsrMsgLooperThread extends Thread {
        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);

                    // MSG_RECONNECT calls initWs directly, reusing the cached myAuthInfoRes
                    // without fetching auth info again.
                    switch (msg.what) {
                        case MSG_QUERY:
                            SobLog.d(TAG, "MSG_QUERY--");
                            query();
                            break;
                        case MSG_RECONNECT:
                            //重连
                            SobLog.d(TAG, "MSG_RECONNECT--");
                            initWs();
                            break;
                        default:
                            break;
                    }
                }
            };

            Looper.loop();
        }
    }

    //定义缓冲队列
    private final Queue<String> pendingMessages = new LinkedList<>();
    //同步锁
    private final Object mLock = new Object();
    /**
     * True only between onOpen and onClosing, onClosed or onFailure; while it is false, data()
     * drops audio.
     */
    private volatile boolean isOpen = false;

    /**
     * Does nothing when mContext is null. Auth info is loaded asynchronously; on success pending
     * reconnects are cancelled before the socket is built, and on failure start is cleared so
     * start() can be called again, and -1 is reported.
     */
    private void connectWs() {
        if (mContext != null) {
            SobLog.d(TAG, "connectWs");
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                    myAuthInfoRes = authInfoRes;
                    if (handler != null) {
                        handler.removeMessages(MSG_RECONNECT);
                    }
                    initWs();
                }

                @Override
                public void onLoadFailed() {
                    SobLog.d(TAG, "AuthInfoManager.getAuthInfo onLoadFailed... ");
                    start = false;
                    if (iVoiceCloneCallback != null) {
                        iVoiceCloneCallback.onError(-1, "获取鉴权信息失败");
                    }
                }
            });
        }
    }

    /**
     * Returns early without cached auth info. Each call builds a new client from the shared OkHttp
     * client with a 3-second ping interval, so a dead idle connection gets noticed.
     */
    private void initWs() {
        SobLog.d(TAG, "initWs  " + myAuthInfoRes);
        if (myAuthInfoRes == null) {
            return;
        }
        OkHttpClient.Builder modifiedClient = OkHttpUtils.getInstance().getOkHttpClient().newBuilder().pingInterval(3, TimeUnit.SECONDS);
        client = modifiedClient.build();
        myAuthInfoRes.getHost();
        String targetUrl = NetworkConstants.getVoiceCloneWebSocketUrl();
        SobLog.d(TAG, "targetUrl ==> " + targetUrl);
        Request.Builder requestBuilder = new Request.Builder().url(targetUrl);
        // The timestamp comes from the static AliAgentImpl.sGetSignTimestamp and must match the
        // one used for businessSign; signMethod is fixed to hmacsha256.
        requestBuilder
                .addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");
        // Debug headers are added on top of the auth headers; addHeader appends, so a debug key
        // matching an auth header name is sent twice.
        if (StarburstConfig.debugConfig != null) {
            Gson gson = new Gson();
            String message = gson.toJson(StarburstConfig.debugConfig);
            SobLog.d(TAG, "addHeader ==> " + message);
            for (String key : StarburstConfig.debugConfig.keySet()) {
                // 通过 key 获取对应的 value
                String value = StarburstConfig.debugConfig.get(key);
                requestBuilder.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }
        Request request = requestBuilder.build();
        WebSocketListener webSocketListener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                SobLog.d(TAG, "Connected to the server");
                isOpen = true;
                handler.removeMessages(MSG_RECONNECT);
                // isOpen is set before taking mLock, so a send() waiting on the lock writes
                // directly only after the queue has drained, which keeps queued and new messages
                // in order.
                synchronized (mLock) {
                    // 发送缓存中的消息
                    while (!pendingMessages.isEmpty()) {
                        String message = pendingMessages.poll();
                        boolean isSent = webSocket.send(message);
                        SobLog.d(TAG, "Send cached message: " + message + " | " + isSent);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                TaggedLogger.logMessage("Received message: ", text, TAG);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // 读取键对应的值
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // The first 200 reply after finishSend is taken as the finish
                        // acknowledgement: the flag is cleared and the first query is scheduled 1
                        // second later, without reading statusCode.
                        if (isfinish) {
                            isfinish = false;
                            // finish 响应
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(MSG_QUERY, 1000);
                            }
                            return;
                        }
                        if (jsonObject.has("statusCode")) {
                            // statusCode drives the polling; a typical run is finish ack, query
                            // after 1 s, status 1, query after 2 s, and so on until status 2 or 4
                            // (success), 3 (failure) or 5 (limit reached). Each of these final
                            // statuses clears sampleText, so the next start needs a fresh
                            // getCloneText.
                            int statusCode = jsonObject.getInt("statusCode");
                            if (statusCode == 2 || statusCode == 4) {
                                //训练成功
                                if (iVoiceCloneCallback != null) {
                                    // The speaker, using the server's speakerId, is persisted
                                    // through SdkSpUtils only inside the callback null check, so
                                    // nothing is stored when no callback is set.
                                    VcSpeaker vcSpeaker = new VcSpeaker();
                                    vcSpeaker.setName("我的复刻音");
                                    vcSpeaker.setId(jsonObject.getString("speakerId"));
                                    vcSpeaker.setType("clone");
                                    SdkSpUtils.getInstance().setVcSpeaker(vcSpeaker);
                                    iVoiceCloneCallback.onSuccess(vcSpeaker);
                                }
                                sampleText = "";
                            } else if (statusCode == 1) {
                                // 未完成，稍后再次查询
                                handler.sendEmptyMessageDelayed(MSG_QUERY, 2000);
                            } else if (statusCode == 3) {
                                //训练失败
                                if (iVoiceCloneCallback != null) {
                                    iVoiceCloneCallback.onError(0, "声音复刻失败");
                                }
                                sampleText = "";
                            } else if (statusCode == 5) {
                                //已达可复刻音色的上限
                                if (iVoiceCloneCallback != null) {
                                    iVoiceCloneCallback.onError(0, "复刻次数已满");
                                }
                                sampleText = "";
                            }
                        }
                    } else {
                        // A non-200 code is passed to onError with the server's msg, which ends
                        // the session text.
                        if (iVoiceCloneCallback != null) {
                            iVoiceCloneCallback.onError(code, jsonObject.getString("msg"));
                        }
                        sampleText = "";
                    }

                    // Any other message also clears isfinish, so only the reply right after
                    // finishSend is treated as the acknowledgement.
                    isfinish = false;
                } catch (JSONException e) {
                    // Malformed JSON or a missing code key is only logged; no callback fires.
                    e.printStackTrace();
                    SobLog.d(TAG, "Received JSONException " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d(TAG, "Received message: ByteString--");
                // 处理字节数据
                byte[] byteArray = bytes.toByteArray();
                // Binary frames from the server go straight to the player created in init.
                player.play(byteArray);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                SobLog.d(TAG, "onClosing..");
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                TaggedLogger.logMessage("Connection closed: ", reason, TAG);
                isOpen = false;
                // Clearing ws makes the next send() call connectWs again.
                ws = null;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (t != null) {
                    SobLog.d(TAG, "Error connecting to the server: " + t);
                    // The throwable and response are handed to AuthInfoManager.handleUnauthorized
                    // along with the cached auth info.
                    AuthInfoManager.handleUnauthorized(mContext, myAuthInfoRes, t, response);
                } else {
                    SobLog.d(TAG, "Error connecting to the server: t = null");
                }
                isOpen = false;
                ws = null;
            }
        };

        // The socket connects asynchronously; ws is non-null before onOpen, so send() queues
        // during the handshake instead of opening a second connection.
        ws = client.newWebSocket(request, webSocketListener);
    }

    /**
     * Set by finishSend so the next 200 reply is handled as the finish acknowledgement.
     */
    private boolean isfinish = false;

    /**
     * Clearing start stops data() from streaming further chunks; the cached recording is then
     * written to disk.
     */
    public void finishSend() {
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "finish");
        Gson gson = new Gson();
        String startJson = gson.toJson(jsonObject);
        TaggedLogger.logMessage("finishSendJson--", startJson, TAG);
        send(startJson);
        isfinish = true;
        start = false;
        //保存文件
        saveFile(cacheAudio);
    }

    /**
     * Carries the current sampleText so the server can match the recording against the text that
     * was read.
     */
    public void query() {
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "query");
        jsonObject.put("sampleText", sampleText);
        Gson gson = new Gson();
        String startJson = gson.toJson(jsonObject);
        TaggedLogger.logMessage("queryJson--", startJson, TAG);
        send(startJson);
    }

    /**
     * Writes to the SDK path plus "device/vc/" under a name built from the NTP-adjusted time with
     * a .mp3 suffix. It returns the path on success but the exception message on failure, and
     * cacheAudio is reset only on success.
     */
    public String saveFile(byte[] bytes) {
        // 创建 SimpleDateFormat 对象，并指定日期时间的格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // 格式化当前时间
        String currentDateTime = sdf.format(new Date(NtpTimeSync.getAdjustedTime()));
        String filename = FileNameBuilder.buildFileName(currentDateTime, ".mp3");
        String filePath = SdkSpUtils.getInstance().getSdkPath() + "device/vc/" + filename;

        File file = new File(filePath);
        OutputStream out = null;
        if (!file.exists()) {
            //文件夹是否存在
            file.getParentFile().mkdirs();
        }
        try {
            if (!file.exists()) {
                //创建文件
                file.createNewFile();
            }
            out = new FileOutputStream(filePath);
            out.write(bytes, 0, bytes.length);
            out.close();
            out.flush();
            cacheAudio = new byte[0];
            return filePath;
        } catch (Exception e) {
            SobLog.d(TAG, "saveLog--" + e.getMessage());
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            return e.getMessage();
        }
    }

    /**
     * True from start() until finishSend or an auth failure; it blocks a second start and gates
     * data().
     */
    private boolean start = false;

    /**
     * Ignored while a session is running, and rejected without sampleText. The start message
     * declares 16 kHz PCM input converted to mp3; if the socket is closed, send queues it and
     * opens a connection.
     */
    public void start() {
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }
        if (TextUtils.isEmpty(sampleText)) {
            if (iVoiceCloneCallback != null) {
                iVoiceCloneCallback.onError(-1, "未获取复刻文字内容");
            }
            return;
        }
        cacheAudio = new byte[0];
        start = true;
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "start");
        jsonObject.put("format", "pcm");
        jsonObject.put("convertToFormat", "mp3");
        jsonObject.put("sampleRate", 16000);
        Gson gson = new Gson();
        String startJson = gson.toJson(jsonObject);
        TaggedLogger.logMessage("startJson--", startJson, TAG);
        send(startJson);
    }

    private boolean interrupt = false;

    /**
     * ws is copied to a local so a concurrent onClosed nulling the field cannot break the send
     * after the check. Chunks are dropped, not queued, when not open or not started; for example,
     * audio passed between start() and onOpen is neither sent nor cached.
     */
    public void data(byte[] bytes) {
        WebSocket socket = ws;
        if (isOpen && start && socket != null) {
            LogFormatter.logFormatted(new StringBuilder("data--ws--"), bytes.length, TAG);
            socket.send(ByteString.of(bytes));
            //拼接 用于保存录音到本地
            cacheAudio = ByteTools.concatAll(cacheAudio, bytes);
        }
    }

    private VoiceCloneWs() {
        init();
    }

    /**
     * 发送消息；连接未打开时将消息加入缓存，并在连接打开后发送
     *
     * @param message json字符串
     */
    private void send(String message) {
        // When the socket is open the message goes out directly. Otherwise "start" clears the
        // queue and becomes its head, and other messages are queued only behind a pending start;
        // for example, a query sent while closed with an empty queue is dropped but still triggers
        // a reconnect.
        synchronized (mLock) {
            boolean isSent = false;
            SobLog.d(TAG, "websocket = " + ws + ", is open =" + isOpen);
            if (ws != null && isOpen) {
                isSent = ws.send(message);
                SobLog.d(TAG, "send state--" + isSent);
            } else {
                String msgType = extractMessageType(message);
                if ("start".equals(msgType)) {
                    pendingMessages.clear();
                    pendingMessages.offer(message);
                } else if (!pendingMessages.isEmpty()) {
                    pendingMessages.offer(message);
                }
                if (ws == null) {
                    connectWs();
                }
            }
        }
    }

    /**
     * Returns "" when the message is not JSON or has no string type, so it is treated as a
     * non-start message.
     */
    private String extractMessageType(String msg) {
        JsonObject jsonObject = null;
        try {
            jsonObject = JsonUtils.stringToObject(msg, JsonObject.class);
            SobLog.d(TAG, "extractMessageType--" + jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Also sets sampleText, which start() requires, so the text shown to the user is the one sent with
     * query().
     */
    public String getCloneText() {
        // 创建Random对象
        Random random = new Random();
        // 生成随机索引
        int randomIndex = random.nextInt(cloneText.length);
        // Calling this again during a session replaces the text that later query messages carry.
        sampleText = cloneText[randomIndex];
        return sampleText;
    }

    /**
     * Takes its context from the SDK; the looper thread starts only once, while the player is
     * replaced on every call.
     */
    public void init() {
        mContext = StarBurstSdk.getInstance().getSdkContext();
        if (asrMsgLooperThread == null) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }
        player = new AudioPlayer();
    }

    public boolean isStart() {
        return this.start;
    }
}
