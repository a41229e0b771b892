/*
 * Sends text to a streaming LLM endpoint over server-sent events for three scenes: summary,
 * translate and travel_info_extraction. Each event is relayed to an ISplitRequestCallback as an
 * AsrSse object. Each public request method first resolves its callback, then asks AuthInfoManager
 * for auth info, builds a signed JSON POST and hands it to doRequest, which cancels the current
 * stream and opens a new one. Every doRequest call takes a new sequence number into activeSeq, and
 * listener events whose captured number differs are dropped. cancelRequest raises userCanceledSeq
 * so that a later failure of a cancelled stream reports onClose rather than onError. init must run
 * first to set the context and the OkHttpClient.
 */
package com.pellanex.sdk.core.asr;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.api.ISplitRequestCallback;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.AsrSse;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager {

    private final String TAG = "HttpRequestManager";

    /**
     * requestSeq only counts upward. activeSeq is the number of the newest stream, and
     * userCanceledSeq is the highest number cancelled by the caller. The two are volatile because
     * listener methods read them on OkHttp's threads.
     */
    private final AtomicInteger requestSeq = new AtomicInteger(0);
    private volatile int activeSeq = 0;
    private volatile int userCanceledSeq = 0;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");

    /**
     * 用于管理当前请求的SSE资源
     */
    private EventSource currentEventSource;
    /**
     * Created lazily by getInstance. The public constructor also allows separate instances, each
     * with its own sequence state and stream.
     */
    private static HttpRequestManager instance;
    private Context mContext;
    private OkHttpClient mOkHttpClient;
    private ISplitRequestCallback splitRequestCallback;

    /**
     * Kept from the last auth load so that onFailure can pass it to AuthInfoManager.tokenError.
     */
    private AuthInfoRes authInfoRes;


    public HttpRequestManager() {
    }

    /**
     * Adds the identity and signing headers from the auth info, taking the timestamp from
     * AliAgentImpl.sGetSignTimestamp. Debug entries are added afterwards with addHeader, which
     * appends rather than replaces, so a key that repeats a header name sends both values.
     */
    private void addCommonHeaders(Request.Builder builder, AuthInfoRes authInfoRes) {
        builder.addHeader("appId", authInfoRes.getAppId())
                .addHeader("token", authInfoRes.getToken())
                .addHeader("productKey", authInfoRes.getProductKey())
                .addHeader("deviceName", authInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", authInfoRes.getBusinessSign())
                .addHeader("Content-Type", "application/json")
                .addHeader("signMethod", "hmacsha256");

        if (StarburstConfig.debugConfig != null) {
            SobLog.d(TAG, "addHeader ==> " + new Gson().toJson(StarburstConfig.debugConfig));
            for (String key : StarburstConfig.debugConfig.keySet()) {
                String value = StarburstConfig.debugConfig.get(key);
                builder.addHeader(key, value);
                SobLog.d(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }

    }

    // 兼容 OkHttp 4.x/5.x 的方法
    private RequestBody createRequestBodyCompat(MediaType contentType, String content) {
        // NoSuchMethodException is the only error that triggers the fallback to the other argument
        // order; any other reflective failure, or a failure of the fallback itself, is wrapped in
        // a RuntimeException.
        try {
            // 尝试使用 OkHttp 5.x 的新 API
            SobLog.d(TAG, "RequestBody.create for OkHttp 5.x");
            Class<?> clazz = RequestBody.class;
            return (RequestBody) clazz.getMethod("create", String.class, MediaType.class)
                .invoke(null, content, contentType);
        } catch (NoSuchMethodException e) {
            // 回退到 OkHttp 4.x 的旧 API
            SobLog.d(TAG, "Exception RequestBody.create change to OkHttp 4.x");
            try {
                Class<?> clazz = RequestBody.class;
                return (RequestBody) clazz.getMethod("create", MediaType.class, String.class)
                    .invoke(null, contentType, content);
            } catch (Exception ex) {
                throw new RuntimeException("RequestBody.create failed", ex);
            }
        } catch (Exception e) {
            throw new RuntimeException("RequestBody.create failed", e);
        }
    }

    /**
     * Synchronized together with cancelRequest, so the new number and the swap of
     * currentEventSource cannot interleave with a cancel.
     */
    private synchronized void doRequest(Request request, ISplitRequestCallback callback) {

        // For example, request 1 is streaming when request 2 arrives: activeSeq becomes 2 and
        // stream 1 is cancelled. A late onFailure or onClosed from stream 1 then sees 1 ≠ 2 and
        // returns silently.
        activeSeq = requestSeq.incrementAndGet();
        final int seq = activeSeq;

        if (currentEventSource != null) {
            // 取消之前的连接
            currentEventSource.cancel();
            currentEventSource = null;
        }

        // 创建新的EventSource实例
        currentEventSource = newSseConnectionCompat(mOkHttpClient, request, new EventSourceListener() {
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                if (seq != activeSeq) return;
                TaggedLogger.logTagged("onEvent--", data, TAG);
                if (callback != null) {
                    // Every event payload is parsed as an AsrSse and passed on as is.
                    AsrSse asrSse = JsonUtils.stringToObject(data, AsrSse.class);
                    callback.onResult(asrSse);
                }
            }

            /**
             * 中断
             * @param eventSource
             * @param throwable The previous exception if applicable, otherwise null
             * @param response The previous response if applicable, otherwise null
             */
            @Override
            public void onFailure(EventSource eventSource, Throwable throwable, Response response) {
                if (seq != activeSeq) return;
                // Once cancelRequest has raised userCanceledSeq to this stream's number, a failure
                // is reported as a normal close rather than as an error.
                if (seq <= userCanceledSeq) {
                    SobLog.d(TAG, "onFailure: canceled");
                    if (callback != null) {
                        callback.onClose();
                    }
                    return;
                }
                // A 401 is detected by the response code or by its text in the exception message.
                // After the token error is handled, onError is still delivered below.
                if ((response != null && response.code() == 401)
                        || (throwable != null && !TextUtils.isEmpty(throwable.getMessage()) && throwable.getMessage().contains("401"))) {
                    AuthInfoManager.tokenError(mContext, authInfoRes);
                } else {
                    DebugLogger.appendAndLog(new StringBuilder("onFailure: t = "),
                            throwable != null ? throwable.getMessage() : "null", TAG);
                }

                String errorMsg = null;
                if (response != null && response.body() != null) {
                    try {
                        // The body is read once. If the read fails, errorMsg stays null and the
                        // generic text is used.
                        errorMsg = response.body().string();
                    } catch (IOException ignored) {
                    }
                }
                if (callback != null) {
                    // Every failure that is not a cancel, 401 included, reaches the caller as code
                    // 10001.
                    callback.onError(10001, !TextUtils.isEmpty(errorMsg) ? errorMsg : "request fail");
                }
                DebugLogger.appendAndLog(new StringBuilder("onFailure--"),
                        TextUtils.isEmpty(errorMsg) ? "request fail" : errorMsg, TAG);
            }

            @Override
            public void onClosed(EventSource eventSource) {
                if (seq != activeSeq) return;
                SobLog.d(TAG, "onClosed--");
                if (callback != null) {
                    callback.onClose();
                }
            }

            @Override
            public void onOpen(EventSource eventSource, Response response) {
                if (seq != activeSeq) return;
                SobLog.d(TAG, "onOpen--");
            }
        });
    }

    /**
     * Returns the same instance on each later call.
     */
    public static HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }

        return instance;
    }


    // 兼容 OkHttp 4.x/5.x 的 SSE 初始化
    private EventSource newSseConnectionCompat(OkHttpClient client,
                                               Request request,
                                               EventSourceListener listener) {
        // If okhttp3.sse.EventSources is present, it builds a factory for the client and calls
        // newEventSource on it. Otherwise it constructs okhttp3.internal.sse.RealEventSource and
        // calls its connect(client) method. Either failure becomes a RuntimeException, which
        // propagates out of doRequest into the auth callback.
        try {
            // 尝试使用 OkHttp 5.x 的新 API
            Class<?> eventSourcesClass = Class.forName("okhttp3.sse.EventSources");
            Object factory = eventSourcesClass.getMethod("createFactory", OkHttpClient.class)
                .invoke(null, client);
            return (EventSource) EventSource.Factory.class
                .getMethod("newEventSource", Request.class, EventSourceListener.class)
                .invoke(factory, request, listener);
        } catch (ClassNotFoundException e) {
            // 回退到 OkHttp 4.x 的旧 API
            try {
                Class<?> sseClass = Class.forName("okhttp3.internal.sse.RealEventSource");
                Constructor<?> ctor = sseClass.getConstructor(Request.class, EventSourceListener.class);
                EventSource eventSource = (EventSource) ctor.newInstance(request, listener);
                // 设置 OkHttpClient
                sseClass.getMethod("connect", OkHttpClient.class).invoke(eventSource, client);
                return eventSource;
            } catch (Exception ex) {
                throw new RuntimeException("SSE init failed for OkHttp 4.x", ex);
            }
        } catch (Exception e) {
            throw new RuntimeException("SSE init failed", e);
        }
    }

    public synchronized void cancelRequest() {
        // Math.max keeps the value from moving backwards. For example, when activeSeq is 5,
        // userCanceledSeq becomes 5; the next doRequest takes 6, which is above 5, so that
        // stream's failures report onError again.
        userCanceledSeq = Math.max(userCanceledSeq, activeSeq);

        if (currentEventSource != null) {
            currentEventSource.cancel();
            currentEventSource = null;
        }
    }

    /**
     * Must run before any request, since the auth lookup uses mContext and doRequest uses
     * mOkHttpClient.
     */
    public void init(Context context) {
        this.mContext = context;
        this.mOkHttpClient = OkHttpUtils.getInstance().getOkHttpClient();
    }

    /**
     * Sets the default callback, which the request methods use when they are passed null.
     */
    public void setSplitRequestCallback(ISplitRequestCallback splitRequestCallback) {
        this.splitRequestCallback = splitRequestCallback;
    }


    /**
     * A null callback falls back to the stored one, and whichever callback is resolved becomes the
     * new default. Empty text fails at once with 1004 and makes no network call.
     */
    public void summerBytextWithSplit(String text, ISplitRequestCallback splitRequestCallback) {
        if (splitRequestCallback == null) {
            splitRequestCallback = this.splitRequestCallback;
        }
        this.splitRequestCallback = splitRequestCallback;
        final ISplitRequestCallback finalCallback = splitRequestCallback;
        if (TextUtils.isEmpty(text)) {
            if (finalCallback != null) {
                finalCallback.onError(1004, "Text can't be empty!");
            }
            return;
        }
        // The request is built and sent only once auth info loads. On load failure the callback
        // hears -1002.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                // The auth info is stored before the request is sent, so a 401 on this stream
                // reports the same auth info it was signed with.
                HttpRequestManager.this.authInfoRes = authInfoRes;
                final String url = NetworkConstants.getLlmStreamUrl();
                SobLog.d(TAG, "targetUrl ==> " + url);
                JSONObject requestBodyJson = new JSONObject();
                String requestBody = "";
                try {
                    requestBodyJson.put("text", text);
                    requestBodyJson.put("scene", "summary");
                    requestBody = requestBodyJson.toString();
                    SobLog.d(TAG, "requestbody--" + requestBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestBody body = createRequestBodyCompat(JSON_MEDIA_TYPE, requestBody);
                Request.Builder builder = new Request.Builder().url(url);
                addCommonHeaders(builder, authInfoRes);
                builder.post(body);
                Request request = builder.build();
                doRequest(request, finalCallback);
            }

            @Override
            public void onLoadFailed() {
                SobLog.d(TAG, "AuthInfo load failed");
                if (finalCallback != null) {
                    finalCallback.onError(-1002, "authentication error");
                }
            }
        });
    }

    /**
     * Follows the same callback and empty-text rules as the summary method. language and
     * targetLanguage must not be null, because getLanguage is called on both. The body nests both
     * codes under translateParam beside text and scene.
     */
    public void translateBytextWithSplit(String text, LanguageType language, LanguageType targetLanguage,
                                         ISplitRequestCallback splitRequestCallback) {

        if (splitRequestCallback == null) {
            splitRequestCallback = this.splitRequestCallback;
        }
        this.splitRequestCallback = splitRequestCallback;
        final ISplitRequestCallback finalCallback = splitRequestCallback;

        if (TextUtils.isEmpty(text)) {
            if (finalCallback != null) {
                finalCallback.onError(1004, "text is null");
            }

            return;
        }
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                HttpRequestManager.this.authInfoRes = authInfoRes;
                final String url = NetworkConstants.getLlmStreamUrl();
                SobLog.d(TAG, "targetUrl ==> " + url);
                JSONObject requestBodyJson = new JSONObject();
                String requestBody = "";
                try {
                    requestBodyJson.put("text", text);
                    requestBodyJson.put("scene", "translate");
                    JSONObject translateParam = new JSONObject();
                    translateParam.put("language", language.getLanguage());
                    translateParam.put("targetLanguage", targetLanguage.getLanguage());
                    requestBodyJson.put("translateParam", translateParam);
                    requestBody = requestBodyJson.toString();
                    SobLog.d(TAG, "requestbody--" + requestBody);
                } catch (JSONException e) {
                    // Unlike the other scenes, a JSON error here is rethrown out of
                    // onAuthInfoLoad, and no request is sent.
                    throw new RuntimeException(e);
                }
                RequestBody body = createRequestBodyCompat(JSON_MEDIA_TYPE, requestBody);

                Request.Builder builder = new Request.Builder().url(url);
                addCommonHeaders(builder, authInfoRes);
                builder.post(body);
                Request request = builder.build();
                doRequest(request, finalCallback);
            }

            @Override
            public void onLoadFailed() {
                SobLog.d(TAG, "AuthInfo load failed");
                if (finalCallback != null) {
                    finalCallback.onError(-1002, "authentication error");
                }
            }
        });
    }

    /**
     * Resolves the callback the same way but does not check the text, so empty text still triggers
     * an auth lookup and a request.
     */
    public void travelInfoExtractionByTextWithSplit(String text, ISplitRequestCallback splitRequestCallback) {
        if (splitRequestCallback == null) {
            splitRequestCallback = this.splitRequestCallback;
        }
        this.splitRequestCallback = splitRequestCallback;
        final ISplitRequestCallback finalCallback = splitRequestCallback;
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                HttpRequestManager.this.authInfoRes = authInfoRes;
                final String url = NetworkConstants.getLlmStreamUrl();
                SobLog.d(TAG, "targetUrl ==> " + url);
                JSONObject requestBodyJson = new JSONObject();
                String requestBody = "";
                try {
                    requestBodyJson.put("text", text);
                    requestBodyJson.put("scene", "travel_info_extraction");
                    requestBody = requestBodyJson.toString();
                    SobLog.d(TAG, "requestbody--" + requestBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestBody body = createRequestBodyCompat(JSON_MEDIA_TYPE, requestBody);

                Request.Builder builder = new Request.Builder().url(url);
                addCommonHeaders(builder, authInfoRes);
                builder.post(body);
                Request request = builder.build();
                doRequest(request, finalCallback);
            }

            @Override
            public void onLoadFailed() {
                SobLog.d(TAG, "AuthInfo load failed");
                if (finalCallback != null) {
                    // An auth load failure reports -1002, the same as in the other scenes.
                    finalCallback.onError(-1002, "authentication error");
                }
            }
        });
    }

}
