/*
 * Runs one WebSocket speech-recognition session with the server: start serializes a "start"
 * request, data sends base64 audio frames, and stop sends "stop" and closes the socket. Sending
 * with no socket first loads auth info, then builds a WebSocket with auth headers and sends the
 * pending message once the socket opens. Server text frames are passed to the registered callback,
 * and a dedicated looper thread runs delayed messages that either end a session after a quiet
 * period or reconnect by resending the stored start request. The flags start, stop and isOpen and
 * the socket field are shared by these paths, and init must run before start or stop because both
 * post to the handler it creates. Two nested helpers use reflection to wrap OkHttp's internal
 * frame readers so that ping and pong frames are logged.
 */
package com.pellanex.sdk.core.feed.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.WsAsrReq;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.Base64Tools;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.NetworkUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.WebSocketReader;

import okio.Buffer;
import okio.ByteString;

/**
 * One process-wide instance is reached through getInstance, and its state is shared by the
 * caller's thread, the looper thread and OkHttp's callback threads.
 */
public class AsrWsRequestFeed {

    private static final String TAG = "AsrWsRequestFeed";

    private AsrMsgLooperThread asrMsgLooperThread ;
    private Handler handler;
    private static final int MSG_PING = 1001; // 自定义心跳消息ID
    private static final long PING_INTERVAL = 10;
    /**
     * Posted 10 s after stop(), and re-posted 5 s after each server message while stop is set;
     * when it fires, the session is ended and the socket is dropped.
     */
    private final int MSG_END_TIMEOUT = 101;
    /**
     * Posted 3 s after an unexpected close or failure. It is removed on open, on stop, and before
     * each fresh initWs, so at most one reconnect is pending.
     */
    private final int MSG_RECONNECT = 102;
    /**
     * Holds the last loaded auth result. initWs returns early while it is null, and onFailure
     * passes it to handleUnauthorized.
     */
    private AuthInfoRes myAuthInfoRes;

    private OkHttpClient client;
    private Context mContext;
    /**
     * 30005 is kept while the network is down so that error is reported once per outage; onClosed
     * resets the code to -1.
     */
    private int errorCode = -1;//默认-1，没有错误，30004 心跳问题


    /**
     * Holds the last start request; MSG_RECONNECT resends it so a reconnected socket restarts with
     * the same session settings.
     */
    private String startJson;
    /**
     * Reset by start, so each session forwards at most one code-1099 result.
     */
    private boolean received1099 = false;
    private boolean enableSpeakerSeparate = false; // 是否启用说话人分离
    /**
     * Has a single count, released once the looper thread has assigned handler; init waits on it
     * so callers never post to a null handler.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    /**
     * Stops send from requesting auth twice while a request is pending; cleared by either auth
     * callback and again by start.
     */
    private volatile boolean authLoading = false;

    public class AsrMsgLooperThread extends Thread {
        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            // Must precede the Handler creation, because the no-argument Handler constructor binds
            // to the current thread's looper.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Ends the session: reports onEnd, clears both flags, closes with the normal
                    // code 1000, then drops the socket and callback so later frames don't reach
                    // the old caller.
                    if (msg.what == MSG_END_TIMEOUT) {
                        try {
                            if (ws != null) {
                                if (mCallback != null) {
                                    mCallback.onEnd();
                                }
                                stop = false;
                                start = false;
                                ws.close(1000, "close");
                                SobLog.d("MSG_END_TIMEOUT close socket.");
                                ws = null;
                                mCallback = null;//不使用的时候清理回调
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.what == MSG_RECONNECT) {
                        SobLog.d(TAG, "MSG_RECONNECT--" + startJson);
                        if (ws != null) {
                            ws = null;
                        }
                        if (!TextUtils.isEmpty(startJson)) {
                            send(startJson);
                        }
                    }
                }
            };
            // Counted down only after handler is assigned, releasing the thread blocked in init.
            handlerReady.countDown();
            // Blocks this thread for good, processing the end-timeout and reconnect messages.
            Looper.loop();
        }
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static AsrWsRequestFeed getInstance() {
        if (instance == null) {
            instance = new AsrWsRequestFeed();
        }
        return instance;
    }

    public void startHeartbeat() {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_PING), PING_INTERVAL);
    }

    public void sendPing() {
    }

    /**
     * Builds a client, adds auth headers and any debug headers, and opens the socket
     * asynchronously; msg is not sent here but in onOpen, after the handshake succeeds.
     */
    private void initWs(String msg) {

        SobLog.d(TAG, "initWs  " + myAuthInfoRes);
        if (myAuthInfoRes == null) {
            return;
        }


        // newBuilder copies the shared client's settings, so enabling retry here does not change
        // the shared client.
        OkHttpClient.Builder copyBuilder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        copyBuilder.retryOnConnectionFailure(true);
        client = copyBuilder.build();

        String targetUrl = NetworkConstants.getAsrWebSocketUrl();

        SobLog.d(TAG, "targetUrl ==> " + targetUrl);


        Request.Builder builder = new Request.Builder().url(targetUrl);
        // Header values come from the loaded auth result, except the timestamp, which is read from
        // a static field of AliAgentImpl.
        builder
                .addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");
        // Each debug config entry becomes an extra request header and is logged with its value.
        if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
            for (String key : StarburstConfig.debugConfig.keySet()) {
                String value = StarburstConfig.debugConfig.get(key);
                builder.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }
        // Listener callbacks run on OkHttp's threads, not the looper thread; delayed work is
        // posted to handler.
        ws = client.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                DebugLogger.logAppend(new StringBuilder("Connected to the server "), msg, TAG);
                isOpen = true;
                // Opening cancels any pending reconnect, so a second connection isn't started on
                // top of this one.
                handler.removeMessages(MSG_RECONNECT);
                // msg is whatever send call triggered the connect: normally startJson, but a data
                // frame if data ran first.
                if (!TextUtils.isEmpty(msg)) {
                    send(msg);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Each frame pushes the end timeout back. After stop, a frame restarts a 5 s
                // window: stop at t=0 arms 10 s, and a frame at t=2 replaces that with t=7.
                handler.removeMessages(MSG_END_TIMEOUT);
                if (stop) {
                    handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5 * 1000);
                }

                // Frames that don't yield an AsrRes are logged but not forwarded.
                AsrRes asrRes = JsonUtils.stringToObject(text, AsrRes.class);
                // Logs the sanitized copy so streamed audio payloads stay out of the log.
                SobLog.d(TAG, "Received message: " + received1099+"  "+sanitizeAsrJsonForLog(text));
                if (asrRes != null) {
                    // 1099 只回调一次
                    if (asrRes.getCode() == 1099) {
                        // A repeated 1099 in the same session is dropped before reaching the
                        // callback.
                        if (received1099) {
                            return;
                        }
                        received1099 = true;
                        if (mCallback != null) {
                            mCallback.onAsrResult(text);
                        }

                    } else {
                        if (mCallback != null) {
                            mCallback.onAsrResult(text);
                        }
                    }

                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                SobLog.d(TAG, "onClosing..");
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Because stop() clears start before closing, a close after stop() skips the block
                // below and MSG_END_TIMEOUT ends the session instead.
                TaggedLogger.logConcat("Connection closed: ", reason, TAG);
                isOpen = false;
                // Resets the outage marker so the next network loss is reported again.
                errorCode = -1;
                // Inside a session, a requested stop reports onClose then onEnd; any other close
                // schedules a reconnect in 3 s.
                if (start) {
                    if (stop) {
                        if (mCallback != null) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (mCallback != null) {
                            mCallback.onEnd();
                        }
                    } else {
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3 * 1000);//3秒后重连
                    }


                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Only a non-null throwable is handed to handleUnauthorized, with the HTTP
                // response if there is one.
                if (t != null) {
                    SobLog.d(TAG, "Error connecting to the server: " + t);
                    AuthInfoManager.handleUnauthorized(mContext, myAuthInfoRes, t, response);
                } else {
                    SobLog.d(TAG, "Error connecting to the server: t = null");
                }
                isOpen = false;
                // Failures outside a session are only logged.
                if (!start) {
                    return;
                }
                if (stop) {
                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                    start = false;
                    if (mCallback != null) {
                        mCallback.onEnd();
                    }
                } else {
                    SobLog.d(TAG, "errorCode: " + errorCode);
                    // A pong timeout is reported as 30004 and ends the retry path: no reconnect is
                    // scheduled.
                    if (t.toString().contains("sent ping but didn't receive pong")) {
                        //心跳超时，不再重连，回调ping超时
                        if (mCallback != null) {
                            mCallback.onError(30004, "sent ping but didn't receive pong");
                        }
                        errorCode = 30004;
                        return;
                    }

                    // With the network up, a reconnect is scheduled quietly. With it down, 30005
                    // is reported once and retries continue every 3 s; later failures stay silent
                    // because errorCode remains 30005.
                    if (NetworkUtils.isNetworkConnected(mContext)) {
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3 * 1000);//3秒后重连

                    } else {
                        //如果网络没开
                        if (mCallback != null && errorCode != 30005) {
                            mCallback.onError(30005, "network is unAvailable");
                        }
                        errorCode = 30005;
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3 * 1000);//3秒后重连
                    }
                }
            }
        });

    }


    /**
     * Replaces ttsResult.streamPiece with a length marker for logging. For example "abcd" becomes
     * "<redacted,len=4>"; text that fails to parse as an object is returned unchanged.
     */
    private String sanitizeAsrJsonForLog(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // 兼容不同返回结构，集中对 ttsResult.streamPiece 做脱敏
            if (root.has("ttsResult") && root.get("ttsResult").isJsonObject()) {
                JsonObject ttsResult = root.getAsJsonObject("ttsResult");
                if (ttsResult != null && ttsResult.has("streamPiece") && !ttsResult.get("streamPiece").isJsonNull()) {
                    String streamPiece = ttsResult.get("streamPiece").getAsString();
                    // Guards against a null string from getAsString, giving length 0.
                    int streamPieceLen = streamPiece != null ? streamPiece.length() : 0;
                    ttsResult.addProperty("streamPiece", "<redacted,len=" + streamPieceLen + ">");
                }
            }
            return root.toString();
        } catch (Throwable ignore) {
            // 不阻塞主流程，日志失败时直接返回原始文本
            return text;
        }
    }


    /**
     * Same connect-or-send logic as send, but without mLock or the authLoading guard, and a failed
     * auth load is ignored.
     */
    private void sendNoLock(String msg) {

        if (ws == null) {
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onLoadFailed() {

                }

                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                    myAuthInfoRes = authInfoRes;
                    Log.d(TAG, " handler = " + handler);
                    handler.removeMessages(MSG_RECONNECT);
                    initWs(msg);
                }
            });
            return;
        }
        SobLog.d(TAG, "nolock ws--" + isOpen);

        if (!isOpen) {
            return;
        }
        boolean flag = ws.send(msg);
        SobLog.d(TAG, "nolock send state--" + flag);
    }

    /**
     * Serializes send calls coming from the caller, the looper thread and OkHttp threads.
     */
    private final Object mLock = new Object();

    /**
     * With no socket, one auth load is started and msg is handed to initWs. Messages arriving
     * while auth loads or before the socket opens are returned from without being queued.
     */
    private void send(String msg) {

        synchronized (mLock) {
            if (ws == null) {
                if (authLoading) {
                    return;
                }
                authLoading = true;
                AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                    @Override
                    public void onLoadFailed() {
                        // A failed auth load ends the session attempt and reports -1002 to the
                        // current callback.
                        authLoading = false;
                        start = false;
                        if (mCallback != null) {
                            mCallback.onError(-1002, "authentication error");
                        }
                    }

                    @Override
                    public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                        authLoading = false;
                        SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                        myAuthInfoRes = authInfoRes;
                        Log.d(TAG, " handler = " + handler);
                        // Cancels a queued reconnect before connecting, so the reconnect doesn't
                        // open a second socket.
                        handler.removeMessages(MSG_RECONNECT);
                        initWs(msg);
                    }
                });
                return;
            }
            SobLog.d(TAG, "ws--" + isOpen);

            if (!isOpen) {
                return;
            }
            boolean flag = ws.send(msg);
            SobLog.d(TAG, "send state--" + flag);
        }
    }

    /**
     * Stores the context and starts the looper thread once, blocking until handler exists. If
     * interrupted, the interrupt flag is restored and init may return before the handler is ready.
     */
    public void init(Context context) {
        mContext = context;
        if(asrMsgLooperThread == null){
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
            try {
                handlerReady.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isStart() {
        return start;
    }

    /**
     * Encodes the whole buffer as base64 inside a "data" request. The request goes through send,
     * so it is only written once the socket is open.
     */
    public void data(byte[] bytes) {

        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("data");
        String audioBase64 = Base64Tools.encodeToString(bytes);
        wsAsrReq.setData(audioBase64);

        send(mGson.toJson(wsAsrReq));

        LogFormatter.logAppend(new StringBuilder("send--data--"), bytes.length, TAG);
    }

    /**
     * Does nothing unless a session is started. Otherwise it cancels reconnects, sends "stop",
     * marks the stop, closes, and arms a 10 s end timeout in case no further frame or close
     * arrives.
     */
    public void stop() {

        if (!start) {
            //表示当前没有start了，那么就不发送stop吧
            return;
        }
        handler.removeMessages(MSG_RECONNECT);
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("stop");
        String stopJson = mGson.toJson(wsAsrReq);
        TaggedLogger.logConcat("send--stop--",stopJson,TAG );
        // Sent before close, because OkHttp writes already queued messages ahead of the close
        // frame.
        send(stopJson);
        stop = true;
        start = false;
        if (ws != null) {
            ws.close(1000, "close");
        }
        handler.removeMessages(MSG_END_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10 * 1000);
    }

    /**
     * Same as the full overload with no opus extra info.
     */
    public void start(boolean enableTranslate, String sourceLanguage
            , String targetLanguage
            , boolean enableTts,
                      String ttsType, String ttsAudioFormat, String ttsSpeaker
            , String format, String codec, IWsAsrCallback callback) {
        start(enableTranslate, sourceLanguage, targetLanguage, enableTts, ttsType, ttsAudioFormat, ttsSpeaker, format, codec, null, callback);

    }

    /**
     * Set true in onOpen and false on closing, closed or failure; send drops messages while it is
     * false.
     */
    private boolean isOpen = false;
    /**
     * Set by stop() until the next start or end timeout; it makes a close or failure end the
     * session instead of reconnecting.
     */
    private boolean stop = false;
    /**
     * True from start() until stop(), an auth failure, or a close or failure that follows a stop.
     */
    private boolean start = false;
    private boolean reconnect = false;
    /**
     * Replaced on each connection and set to null when a session ends or a reconnect begins.
     */
    WebSocket ws = null;
    private IWsAsrCallback mCallback;
    private static AsrWsRequestFeed instance;
    private final Gson mGson = new Gson();

    public void start(boolean enableTranslate, String sourceLanguage
            , String targetLanguage
            , boolean enableTts, String ttsType, String ttsAudioFormat, String ttsSpeaker,
                      String format, String codec, OpusExtraInfo opusExtraInfo
            , IWsAsrCallback callback) {
        // A second start during a session is ignored; stop must come first.
        if (start) {
            SobLog.d(TAG, "is starting");
            return;
        }
        // A socket left from an earlier session, such as one waiting for its end timeout, is ended
        // here: the old callback gets onEnd and is dropped.
        if (ws != null) {
            //已经进入打开流程了，那么就关闭吧
            try {
                stop = false;
                if (mCallback != null) {
                    mCallback.onEnd();
                }
                ws.close(1000, "close");
                SobLog.d("close socket.");
                ws = null;
                mCallback = null;//不使用的时候清理回调
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Clears per-session state and cancels the previous session's end timeout before the new
        // callback is stored.
        received1099 = false;
        handler.removeMessages(MSG_END_TIMEOUT);
        mCallback = callback;
        stop = false;
        start = true;
        SobLog.d(TAG, "send start...");
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("start");


        wsAsrReq.setTranslate(enableTranslate);
        wsAsrReq.setTargetLanguage(targetLanguage);
        wsAsrReq.setTtsSpeaker(ttsSpeaker);
        wsAsrReq.setTtsAudioFormat(ttsAudioFormat);


        wsAsrReq.setLanguage(sourceLanguage);
        wsAsrReq.setTtsType(ttsType);
        // Translate-improve is requested only when TTS is disabled.
        if (!enableTts) {
            wsAsrReq.setEnableTranslateImprove(true);
        }
        wsAsrReq.setTts(enableTts);


        wsAsrReq.setCodec(codec);

        wsAsrReq.setFormat(format);

        // ITN is enabled for any source language except AUTO.
        wsAsrReq.setEnableItn(!LanguageType.AUTO.getLanguage().equals(sourceLanguage));
        wsAsrReq.setSpeakerSeparate(enableSpeakerSeparate);
        // 未启用说话人分离时设置结束窗口大小
        if (!enableSpeakerSeparate){
            wsAsrReq.setEndWindowSize(900);
        }
        if (opusExtraInfo != null) {
            wsAsrReq.setExtraInfo(opusExtraInfo);
        }

        // Kept so MSG_RECONNECT can resend the same request.
        startJson = mGson.toJson(wsAsrReq);
        DebugLogger.logAppend(new StringBuilder("start ==> "), startJson, TAG);
        // An auth load whose callback never came must not block every later session.
        authLoading = false;
        // The socket is normally null here, so this triggers the auth load and connect, and
        // startJson is sent from onOpen.
        send(startJson);

    }

    /**
     * Replaces the RealWebSocket reader's frame callback with a proxy that logs pong payloads and
     * forwards every call to the original callback. Any reflection failure, including a reader not
     * yet created, is caught and logged.
     */
    public static class PongInterceptor {

        private static final String TAG = "PongDebug";

        // 获取真实的 RealWebSocket 实例
        private static Object getRealWebSocket(WebSocket webSocket) throws IllegalAccessException, NoSuchFieldException {
            // Unwraps a wrapper whose class name contains "Proxy" through its "delegate" field
            // before the RealWebSocket fields are read.
            if (webSocket.getClass().getSimpleName().contains("Proxy")) {
                Field delegateField = webSocket.getClass().getDeclaredField("delegate");
                delegateField.setAccessible(true);
                return delegateField.get(webSocket);
            }
            return webSocket;
        }

        // 注入 Hook
        public static void hookRealWebSocketPong(WebSocket webSocket) {
            try {
                Object realWebSocket = getRealWebSocket(webSocket);
                Class<?> realWebSocketClass = Class.forName("okhttp3.internal.ws.RealWebSocket");

                // 替换 reader 的 frameCallback
                Field readerField = realWebSocketClass.getDeclaredField("reader");
                readerField.setAccessible(true);
                Object reader = readerField.get(realWebSocket);

                Field frameCallbackField = reader.getClass().getDeclaredField("frameCallback");
                frameCallbackField.setAccessible(true);
                Object originalCallback = frameCallbackField.get(reader);

                InvocationHandler callbackHandler = (proxy, method, args) -> {
                    if ("onReadPong".equals(method.getName())) {
                        Log.d(TAG, "Internal Pong Received: " + ((ByteString) args[0]).utf8());
                    }
                    // Every method, including onReadPong, still reaches the original callback, so
                    // frame handling is unchanged.
                    return method.invoke(originalCallback, args);
                };

                Object callbackProxy = Proxy.newProxyInstance(
                        WebSocketReader.FrameCallback.class.getClassLoader(),
                        new Class[]{WebSocketReader.FrameCallback.class},
                        callbackHandler
                );
                frameCallbackField.set(reader, callbackProxy);

            } catch (Exception e) {
                Log.e(TAG, "Hook failed", e);
            }
        }
    }

    /**
     * Swaps the socket's messageStreams field for a proxy whose readMessage result is checked for
     * ping and pong opcodes and logged, then returned unchanged; other methods are forwarded as
     * they are.
     */
    public static class WebSocketInterceptor {
        private static final String TAG = "WebSocketDebug";

        public static void intercept(WebSocket webSocket) {
            try {
                // 反射获取 messageStreams 字段
                Field messageStreamsField = webSocket.getClass().getDeclaredField("messageStreams");
                messageStreamsField.setAccessible(true);
                final Object messageStreams = messageStreamsField.get(webSocket);

                // 动态代理拦截读取的消息帧
                InvocationHandler handler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
                        if (method.getName().equals("readMessage")) {
                            Object frame = method.invoke(messageStreams, args);
                            if (frame != null) {
                                ByteString byteString = (ByteString) frame;
                                byte firstByte = byteString.getByte(0);
                                // Takes the low four bits of the first byte as the opcode, for
                                // example 0x89 & 0x0F = 0x9 (ping) and 0x8A & 0x0F = 0xA (pong).
                                int opCode = firstByte & 0x0F;
                                if (opCode == 0x9) {
                                    String pingPayload = byteString.utf8();
                                    Log.d(TAG, "收到协议层 Ping | 内容: " + pingPayload);
                                } else if (opCode == 0xA) {
                                    String pongContent = byteString.utf8();
                                    Log.d(TAG, "收到协议层 Pong | 内容: " + pongContent);
                                }
                            }
                            return frame;
                        }
                        return method.invoke(messageStreams, args);
                    }
                };

                // The proxy implements only the interfaces of the field's current class, so the
                // field's declared type must be one of them for set to succeed.
                Object proxyStreams = Proxy.newProxyInstance(
                        messageStreams.getClass().getClassLoader(),
                        messageStreams.getClass().getInterfaces(),
                        handler
                );

                messageStreamsField.set(webSocket, proxyStreams);

            } catch (Exception e) {
                Log.e(TAG, "反射失败", e);
            }
        }
    }

    /**
     * Read by start, so the value applies from the next session; when it is false, start also sets
     * the end window size.
     */
    public void setEnableSpeakerSeparate(boolean enable) {
        this.enableSpeakerSeparate = enable;
    }
}
