/*
 * Streams audio to a speech-recognition WebSocket service and passes each JSON result it returns
 * to an IWsAsrCallback. A session begins with start(...), which builds a "start" request and hands
 * it to send(). If the socket is open, send() writes the message at once. Otherwise it queues the
 * message, and when no socket exists it fetches auth info so initWs() can connect; onOpen then
 * flushes the queue. data() sends base64 audio frames. stop() sends "stop" and arms an end timeout
 * on a main-thread handler. The handler, the listener callbacks and send() share the start, stop,
 * isOpen and ws state. An unplanned close or failure schedules a reconnect that resends the last
 * start JSON after 3 s. Results are parsed on a single-thread executor, so callbacks run off the
 * socket thread in arrival order.
 */
package com.pellanex.sdk.core.asr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.Base64Tools;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.NetworkUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * getInstance() returns one lazily created shared instance and createNewInstance() returns a
 * separate one; the public static TTS and speaker-separation settings below are shared by every
 * instance and read on each start().
 */
public class AsrWsRequest {
    private static final String TAG = "AsrWsRequest";
    /**
     * Handler message codes: 101 ends a stopped session when the server stays silent, and 102
     * reconnects after an unplanned close or failure.
     */
    private final int MSG_END_TIMEOUT = 101;
    private final int MSG_RECONNECT = 102;
    private static AsrWsRequest defaultInstance;

    public static boolean enableSpeakerSeparate = false;  // 是否开启发言人分离
    public static float ttsSpeed = 1.0f;  // TTS 语速参数，发送时限制在 0.8-2.0，默认 1.0
    public static int ttsSampleRate = 16000;  // TTS 采样率
    public static boolean llmTranslate = false;  // 是否开启大模型转译

    /**
     * Last error reported by onFailure. It is kept at 30005 while the network stays down, so that
     * error reaches the callback once, and it is reset to -1 in onClosed.
     */
    private int errorCode = -1;
    /**
     * Set when the first result with code 1099 is delivered in the current session, so later 1099
     * results are dropped.
     */
    private boolean received1099 = false;

    /**
     * Current socket, or null when none exists. A null ws makes send() fetch auth and connect; a
     * non-null ws that is not yet open only queues messages.
     */
    WebSocket ws = null;
    private final Gson mGson = new Gson();
    /**
     * True only between onOpen and the next closing, closed or failure callback, or release().
     * send() writes directly only while this is true.
     */
    private boolean isOpen = false;
    /**
     * Messages held until the socket opens, accessed under mLock in send() and onOpen. A queued
     * "start" always sits at the head because a new start clears the queue first.
     */
    private final Queue<String> pendingMessages = new LinkedList<>();
    /**
     * Volatile because release() replaces the executor while socket callbacks may be submitting
     * work to it.
     */
    private volatile ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the main looper, so the end timeout and reconnect run on the main thread even though
     * they are scheduled from OkHttp threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            switch (msg.what) {
                case MSG_END_TIMEOUT:
                    try {
                        // If release or a reconnect has already cleared the socket, the session
                        // has ended elsewhere and there is nothing to close.
                        if (ws == null) {
                            return true;
                        }
                        IWsAsrCallback callback = this.mCallback;
                        if (null != callback) {
                            callback.onEnd();
                        }

                        // start is cleared before the close and ws is nulled after it. The
                        // listener's onClosed then sees no active current socket and skips its
                        // stop and reconnect branches, so onEnd is reported only here.
                        stop = false;
                        start = false;
                        ws.close(1000, "close");
                        SobLog.d("MSG_END_TIMEOUT close socket.");
                        ws = null;
                        mCallback = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                case MSG_RECONNECT:
                    DebugLogger.log(new StringBuilder("MSG_RECONNECT--"), this.startJson, TAG);
                    // Dropping the old socket reference makes send() treat the connection as
                    // absent. It then fetches auth again and reconnects, with the saved start JSON
                    // as the only queued message.
                    ws = null;
                    if (TextUtils.isEmpty(this.startJson)) {
                        return true;
                    }
                    send(this.startJson);
                    return true;
            }
            return false;
    });

    private AuthInfoRes myAuthInfoRes;
    /**
     * stop is true from stop() until the next start, release or end timeout. start is true from
     * start() until the session ends or auth fails.
     */
    private boolean stop = false;
    private boolean start = false;
    private boolean reconnect = false;
    /**
     * Guards the pending queue and the isOpen check in send(), so a message is either queued
     * before onOpen flushes or written after the socket is open.
     */
    private final Object mLock = new Object();
    /**
     * Stops concurrent send() calls from issuing more than one auth request while one is still
     * outstanding.
     */
    private volatile boolean authPending = false;
    private AsrWsRequest() {
        init();
    }

    public static AsrWsRequest createNewInstance(){
        return new AsrWsRequest();
    }


    /**
     * Extract message type from JSON string
     */
    private String extractMessageType(String jsonMessage) {
        try {
            JsonObject jsonObject = JsonUtils.stringToObject(jsonMessage, JsonObject.class);
            SobLog.d(TAG,"extractMessageType--" + jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public static AsrWsRequest getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new AsrWsRequest();
        }
        return defaultInstance;
    }

    /**
     * @param translate       是否翻译
     * @param language        原文类型
     * @param targetLanguage  翻译语言
     * @param tts             是否返回语音
     * @param ttsType         发音人默认传""
     * @param ttsAudioFormat  TTS 音频格式
     * @param ttsSpeaker      TTS大模型需传speaker参数
     * @param format          音频格式
     * @param codec           音频编码
     * @param mCallback       结果回调
     */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType, String ttsAudioFormat, String ttsSpeaker, String format,
                      String codec, IWsAsrCallback mCallback) {
        // Same as the full start with no opus extra info and no speaker type or id.
        start(translate, language, targetLanguage, tts, ttsType, ttsAudioFormat, ttsSpeaker, format, codec, null, mCallback);
    }

    /**
     * Does nothing unless a session has started. A pending reconnect is cancelled so the "stop" is
     * not followed by a fresh start. If the socket is not open and nothing is queued, the "stop"
     * itself is dropped by send().
     */
    public void stop() {
        if (!start) {
            return;
        }
        handler.removeMessages(MSG_RECONNECT);
        WsAsrReq req = new WsAsrReq();
        req.setType("stop");
        String reqStr = mGson.toJson(req);
        TaggedLogger.log("send--stop--", reqStr, TAG);
        send(reqStr);
        stop = true;
        start = false;
        handler.removeMessages(MSG_END_TIMEOUT);
        // Example: if the server never closes after "stop", the handler reports onEnd and closes
        // the socket with code 1000 after 10 s. Each server message that arrives meanwhile
        // restarts a shorter 5 s wait instead.
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10000L);
    }

    /**
     * @param translate       是否翻译
     * @param language        原文类型
     * @param targetLanguage  翻译语言
     * @param tts             是否返回语音
     * @param ttsType         发音人默认传""
     * @param ttsAudioFormat  TTS 音频格式
     * @param ttsSpeaker      TTS大模型需传speaker参数
     * @param format          音频格式
     * @param codec           音频编码
     * @param opusExtraInfo   opus音频编码帧扩展信息
     * @param mCallback       结果回调
     */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType, String ttsAudioFormat, String ttsSpeaker, String format,
                      String codec, OpusExtraInfo opusExtraInfo, IWsAsrCallback mCallback) {
        // Same as the full start with no TTS speaker type or id.
        start(translate, language, targetLanguage, tts, ttsType, ttsAudioFormat, ttsSpeaker, format, codec, opusExtraInfo, null, null, mCallback);
    }

    /**
     * @param translate       是否翻译
     * @param language        原文类型
     * @param targetLanguage  翻译语言
     * @param tts             是否返回语音
     * @param ttsType         发音人默认传""
     * @param ttsAudioFormat  TTS 音频格式
     * @param ttsSpeaker      TTS大模型需传speaker参数
     * @param format          音频格式
     * @param codec           音频编码
     * @param opusExtraInfo   opus音频编码帧扩展信息
     * @param ttsSpeakerType  音色类型
     * @param ttsSpeakerId    音色ID
     * @param mCallback       结果回调
     */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType, String ttsAudioFormat, String ttsSpeaker, String format,
                      String codec, OpusExtraInfo opusExtraInfo, String ttsSpeakerType, String ttsSpeakerId, IWsAsrCallback mCallback) {
        // A second start while a session runs is ignored. stop() clears start at once, so a new
        // start is accepted right after stop() without waiting for the server.
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }
        // A socket left over from a stopped session is closed here, and its callback gets onEnd
        // before the new callback is installed. Its later onClosed is ignored because ws then
        // refers to a different socket.
        if (null != ws) {
            try {
                stop = false;

                IWsAsrCallback oldCallback = this.mCallback;
                if (null != oldCallback) {
                    oldCallback.onEnd();
                }

                ws.close(1000, "close");
                SobLog.d("close socket.");
                ws = null;
                this.mCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset per session so the new session can deliver one 1099 result again.
        received1099 = false;
        // Cancels the previous session's end timeout, which would otherwise close the socket
        // created for this one.
        handler.removeMessages(MSG_END_TIMEOUT);
        this.mCallback = mCallback;
        stop = false;
        start = true;
        SobLog.d(TAG,"send start...");
        WsAsrReq req = new WsAsrReq();
        req.setType("start");
        req.setTranslate(translate);
        req.setTargetLanguage(targetLanguage);

        req.setTtsSpeaker(ttsSpeaker);
        if (!TextUtils.isEmpty(ttsSpeakerType)) {
            req.setTtsSpeakerType(ttsSpeakerType);
        }
        if (!TextUtils.isEmpty(ttsSpeakerId)) {
            req.setTtsSpeakerId(ttsSpeakerId);
        }
        req.setTtsAudioFormat(ttsAudioFormat);

        // When the language is AUTO, the language field is omitted here and ITN is turned off
        // below. Every other value is sent as given.
        if (!LanguageType.AUTO.getLanguage().equals(language)) {
            // 自动识别不用传语种
            req.setLanguage(language);
        }
        req.setTtsType(ttsType);
        // Translate-improve is requested only when TTS is off and the source language is not
        // AR_SA. language is dereferenced here, so this check needs a non-null value.
        if (!tts && !language.equals(LanguageType.AR_SA.getLanguage())) {
            req.setEnableTranslateImprove(true);
        }
        req.setTts(tts);
        req.setCodec(codec);
        req.setFormat(format);
        // Speed is clamped to 0.8–2.0. For example, 2.5 is sent as 2.0, 0.5 as 0.8, and 1.2 as
        // 1.2.
        if(ttsSpeed > 2.0f){
            req.setTtsSpeed(2.0f);
        }else{
            req.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }
        req.setEnableItn(!LanguageType.AUTO.getLanguage().equals(language));

        // 发言人分离和大模型转译字段
        req.setSpeakerSeparate(enableSpeakerSeparate);
        req.setLlmTranslate(llmTranslate);
        LogFormatter.log(new StringBuilder("ttsSampleRate = "), ttsSampleRate, TAG);
        req.setTtsSampleRate(ttsSampleRate);

        // With speaker separation on, the end window size field is left unset.
        if (!enableSpeakerSeparate) {
            // 开启发言人和非开启发言人分这两类设置
            req.setEndWindowSize(900);
        }

        // opus编码格式处理
        if (opusExtraInfo != null) {
            req.setExtraInfo(opusExtraInfo);
        }
        // startJson 是WebSocket 的最后一次开始请求的 JSON 字符串
        startJson = mGson.toJson(req);
        SobLog.i(TAG, "start ==> " + startJson);
        send(startJson);
    }

    /**
     * Callback of the current session. It is cleared when the session ends or is released, so
     * readers copy it to a local before use.
     */
    private IWsAsrCallback mCallback;
    /**
     * Rebuilt on every initWs call from the shared OkHttp client's builder, with connection retry
     * enabled.
     */
    private OkHttpClient client;
    // 用于WebSocket 的最后一次开始请求的 JSON 字符串
    private String startJson;

    /**
     * data must be non-null. When the socket is not open and no start is queued, send() drops this
     * frame instead of queuing it.
     */
    public void data(byte[] data) {
        WsAsrReq req = new WsAsrReq();
        req.setType("data");
        req.setData(Base64Tools.encodeToString(data));
        String reqStr = mGson.toJson(req);
        send(reqStr);
        SobLog.i(TAG,"send--data--" + data.length);
    }

    /**
     * Called from the constructor.
     */
    public void init() {
    }

    public boolean isStart() {
        return start;
    }

    /**
     * Tears the session down at once without calling onEnd. All scheduled timeouts and reconnects
     * are removed. The executor is shut down and replaced, so the instance can be started again.
     * The close here triggers no callbacks because start is already false.
     */
    public void release() {
        stop = false;
        start = false;
        mCallback = null;
        handler.removeCallbacksAndMessages(null);
        if (ws != null) {
            ws.close(1000, "close");
            ws = null;
        }
        isOpen = false;
        pendingMessages.clear();
        receiveExecutor.shutdown();
        receiveExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * 设置是否开启发言人分离
     * @param enableSpeakerSeparate 是否开启
     */
    public void setEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        // Writes the static field, so the change applies to every instance from its next start().
        AsrWsRequest.enableSpeakerSeparate = enableSpeakerSeparate;
    }

    /**
     * 设置 TTS 语速
     * @param speed 语速参数，发送时限制在 0.8-2.0，默认 1.0
     */
    public void setTtsSpeed(float speed) {
        AsrWsRequest.ttsSpeed = speed;
    }

    public void setTtsSampleRate(int sampleRate) {
        AsrWsRequest.ttsSampleRate = sampleRate;
    }

    /**
     * Needs auth info with app id, token, business sign and the shared sign timestamp. If any is
     * empty, it fetches auth again and calls itself, and it reports -1002 if the fetch fails.
     * Otherwise it opens the socket with these values as headers.
     */
    private void initWs() {
        SobLog.d(TAG, "initWs  " + myAuthInfoRes);
        if (myAuthInfoRes == null) {
            return;
        }
        if (TextUtils.isEmpty(myAuthInfoRes.getAppId())
            || TextUtils.isEmpty(myAuthInfoRes.getToken())
            || TextUtils.isEmpty(myAuthInfoRes.getBusinessSign())
            || TextUtils.isEmpty(AliAgentImpl.sGetSignTimestamp)) {
            // 鉴权信息不完整时跳过握手，重新获取鉴权信息
            SobLog.d(TAG, "initWs abort: auth headers invalid appId=" + myAuthInfoRes.getAppId()
                    + " tokenEmpty=" + TextUtils.isEmpty(myAuthInfoRes.getToken())
                    + " signEmpty=" + TextUtils.isEmpty(myAuthInfoRes.getBusinessSign())
                    + " timestamp=" + AliAgentImpl.sGetSignTimestamp);
            // Each incomplete response triggers another fetch, so this loop keeps running as long
            // as auth keeps coming back incomplete.
            AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().getSdkContext(), new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    myAuthInfoRes = authInfoRes;
                    if (handler != null) {
                        handler.removeMessages(MSG_RECONNECT);
                    }
                    initWs();
                }

                @Override
                public void onLoadFailed() {
                    if (null != mCallback) {
                        mCallback.onError(-1002, "authentication error");
                    }
                }
            });
            return;
        }

        // 创建 OkHttpClient 实例
        OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        // 设置 WebSocket 相关的属性
        builder.retryOnConnectionFailure(true); // 设置连接失败时是否重试

        // 构建新的 OkHttpClient
        client = builder.build();

        // WebSocket 服务器的地址
        String targetUrl = NetworkConstants.getAsrWebSocketUrl();
        SobLog.d(TAG, "targetUrl ==> " + targetUrl);
        // 构建 WebSocket 请求
        Request.Builder requestBuilder = new Request.Builder()
                .url(targetUrl); // WebSocket 服务器地址
        // 鉴权请求头
        requestBuilder.addHeader("appId", myAuthInfoRes.getAppId()).
            addHeader("token", myAuthInfoRes.getToken())
            .addHeader("productKey", myAuthInfoRes.getProductKey())
            .addHeader("deviceName", myAuthInfoRes.getDeviceName())
            .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
            .addHeader("sign", myAuthInfoRes.getBusinessSign())
            .addHeader("signMethod", "hmacsha256");
        // Every entry of the debug config map is added as an extra request header.
        if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
            for (String key : StarburstConfig.debugConfig.keySet()) {
                String value = StarburstConfig.debugConfig.get(key);
                requestBuilder.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }
        Request request = requestBuilder.build();

        // 创建 WebSocket 对象并进行连接
        ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                SobLog.d(TAG, "Connected to the server ");
                handler.removeMessages(MSG_RECONNECT);
                // The flush runs under mLock. A concurrent send() either queues its message before
                // the flush or writes it after isOpen is true, so order is kept.
                synchronized (mLock) {
                    isOpen = true;
                    while (!pendingMessages.isEmpty()) {
                        String message = pendingMessages.poll();
                        SobLog.d(TAG, "Send cached message: " + message + " | " + webSocket.send(message));
                    }
                }
            }

            /** 原文，翻译 */
            @Override public void onMessage(WebSocket webSocket, String text) {
                SobLog.d(TAG, "Received message: " + received1099 + "  " + sanitizeAsrJsonForLog(text));
                // While stopping, each server message pushes the end out to 5 s after the latest
                // message. Otherwise any pending end timeout is just cancelled.
                if (handler != null) {
                    handler.removeMessages(MSG_END_TIMEOUT);
                    if (stop) {
                        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5000L);
                    }
                }
                // 解析 JSON 并访问字段
                receiveExecutor.execute(() -> {
                    try {
                        AsrRes asr = JsonUtils.stringToObject(text, AsrRes.class);
                        if (asr != null) {
                            // Code 1099 reaches the callback at most once per session; received1099 is
                            // reset only in start().
                            if (asr.getCode() == 1099) {
                                // The check and the set are done together under the instance lock,
                                // so only one 1099 result passes per session.
                                synchronized (AsrWsRequest.this) {
                                    if (received1099) {
                                        return;
                                    }
                                    received1099 = true;
                                }
                            }
                            // 通过回调返回asrResult
                            IWsAsrCallback callback = mCallback;
                            if (null != callback) {
                                callback.onAsrResult(text);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionLogger.log(e, new StringBuilder("onMessage handle error: "), TAG);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                SobLog.d(TAG,"onClosing..");
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                TaggedLogger.log("Connection closed: ", reason, TAG);
                isOpen = false;
                errorCode = -1;
                // Only a close of the current socket during an active session is handled. Closes
                // of sockets that start or release have already replaced are ignored.
                if (start && webSocket == ws) {


                    // After stop(), a server-side close ends the session: onClose is called, then
                    // onEnd.
                    if (stop) {
                        if (null != mCallback) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (null != mCallback) {
                            mCallback.onEnd();
                        }
                    } else {
                        // 非主动关闭，3 秒后自动重连
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Failures that carry a throwable are passed to AuthInfoManager together with the
                // current auth info and the HTTP response.
                if (t != null) {
                    SobLog.d(TAG,"Error connecting to the server: " + t);
                    AuthInfoManager.handleUnauthorized(
                            StarBurstSdk.getInstance().getSdkContext(),
                            myAuthInfoRes, t, response);
                } else {
                    SobLog.d(TAG,"Error connecting to the server: t = null");
                }
                isOpen = false;
                if (start) {


                    if (stop) {
                        if (null != mCallback) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (null != mCallback) {
                            mCallback.onEnd();
                        }
                    } else {
                        // 非主动关闭，3 秒后自动重连
                        SobLog.d(TAG, "errorCode: " + errorCode);
                        String toStr = t.toString();
                        // A ping timeout is reported as error 30004. This branch schedules no
                        // reconnect.
                        if (toStr.contains("sent ping but didn't receive pong")) {
                            if (null != mCallback) {
                                mCallback.onError(30004, "sent ping but didn't receive pong");
                            }
                            errorCode = 30004;
                        } else if (!NetworkUtils.isNetworkConnected(StarBurstSdk.getInstance().getSdkContext())) {
                            // 网络不可用
                            if (null != mCallback && errorCode != 30005) {
                                mCallback.onError(30005, "network is unAvailable");
                            }
                            errorCode = 30005;
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                        } else {
                            // Any other failure retries silently after 3 s, replacing any
                            // reconnect already scheduled.
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                        }
                    }
                }
            }
        });

    }

    // 隐藏 TTS 音频数据，避免将大段音频写入日志
    private String sanitizeAsrJsonForLog(String raw) {
        if (TextUtils.isEmpty(raw)) return raw;
        try {
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            if (root.has("ttsResult") && root.get("ttsResult").isJsonObject()) {
                JsonObject data = root.getAsJsonObject("ttsResult");
                if (data != null && data.has("streamPiece") && !data.get("streamPiece").isJsonNull()) {
                    String v = data.get("streamPiece").getAsString();
                    data.addProperty("streamPiece", "<redacted,len=" + (v != null ? v.length() : 0) + ">");
                }
            }
            return root.toString();
        } catch (Throwable ignore) {
            return raw;
        }
    }

    /**
     * All outgoing messages pass through here. While the socket is not open, only a start and the
     * messages that follow it are kept.
     */
    private void send(String message) {
        synchronized (mLock) {
            SobLog.d(TAG, "websocket = " + ws + ", is open =" + isOpen);
            if (ws != null && isOpen) {
                boolean b = ws.send(message);
                SobLog.d(TAG, "send state--" + b);
            } else {
                // Check if this is a 'start' message and if there's already a 'start' in cache
                String messageType = extractMessageType(message);
                // A new start replaces everything queued, so a reconnect or restart never sends
                // stale audio or an older start.
                if ("start".equals(messageType)) {
                    // Clear all pending messages and add only the latest 'start' message
                    pendingMessages.clear();
                    pendingMessages.offer(message);
                } else if (!pendingMessages.isEmpty()) {
                    pendingMessages.offer(message);
                }
                // Auth is requested only when no socket object exists. While a socket is still
                // connecting, messages just wait in the queue.
                if (ws == null && !authPending) {
                    authPending = true;
                    AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().getSdkContext(), new IAuthInfoGetCallback() {
                        @Override
                        public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                            SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                            myAuthInfoRes = authInfoRes;
                            Log.d(TAG, " handler = " + handler);
                            handler.removeMessages(MSG_RECONNECT);
                            initWs();
                            authPending = false;
                        }

                        @Override
                        public void onLoadFailed() {
                            authPending = false;
                            synchronized (mLock) {
                                pendingMessages.clear();
                            }
                            start = false;
                            IWsAsrCallback callback = mCallback;
                            if (null != callback) {
                                callback.onError(-1002, "authentication error");
                            }
                        }
                    });
                }
            }
        }
    }
}
