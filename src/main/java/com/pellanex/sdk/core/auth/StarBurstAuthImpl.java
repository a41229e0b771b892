/*
 * Requests a device token and registers a device with a remote service, each by posting a JSON
 * body through OkHttpUtils and handing the outcome to a caller-supplied callback. Both methods
 * follow the same path: build a JSONObject, post it as UTF-8 JSON to a URL from NetworkConstants,
 * and handle the reply inside parseNetworkResponse. onResponse stays empty because
 * parseNetworkResponse returns null. One shared instance is reached through getInstance.
 */
package com.pellanex.sdk.core.auth;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

public class StarBurstAuthImpl  {
    private static final String TAG = "StartBurstAuthImpl";
    public Map<String, GetTokenResponseBean> tokenResponseBeanMap = new HashMap<>();

    /**
     * Holder idiom: the JVM initializes SingletonHelper only when INSTANCE is first read, so the
     * instance is created lazily and exactly once without explicit locking.
     */
    public static class SingletonHelper {
        private static final StarBurstAuthImpl INSTANCE = new StarBurstAuthImpl();

        private SingletonHelper() {
        }
    }

    public static StarBurstAuthImpl getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private StarBurstAuthImpl() {
    }

    /**
     * The appid comes from the static AuthApiImpl.appId rather than a parameter, and timestamp is
     * sent as a JSON number. The caller must compute sign from the same fields with the method
     * named in signtype.
     */
    public void getTokenInfo(String productKey, String deviceName, String sign, String signtype, long timestamp, final TokenReceivedCallback tokenReceivedCallback) {
        try {
            JSONObject paramsBody = new JSONObject();
            paramsBody.put("appid", AuthApiImpl.appId);
            paramsBody.put("productKey", productKey);
            paramsBody.put("deviceName", deviceName);
            paramsBody.put("timestamp", timestamp);
            paramsBody.put("signMethod", signtype);
            paramsBody.put("sign", sign);

            // The post is asynchronous; this method returns before any callback method runs.
            OkHttpUtils
                    .postString()
                    .url(NetworkConstants.getTokenUrl())
                    .mediaType((MediaType.parse("application/json; charset=utf-8")))
                    .content(paramsBody.toString())
                    .build()
                    .execute(new Callback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Called for transport failures and exceptions; the callback receives
                            // only the exception message, while the full exception and call
                            // description go to ExceptionLogger.
                            if (tokenReceivedCallback != null) {
                                tokenReceivedCallback.onTokenReceivedFailed(e.getMessage());
                            }
                            ExceptionLogger.logException(e, new StringBuilder("error  ").append(call.toString()), TAG);
                        }

                        // Left empty because all handling happens in parseNetworkResponse, which
                        // returns null.
                        @Override
                        public void onResponse(Object response, int id) {

                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws IOException {
                            // Only a 2xx status reaches the parsing below; any other status
                            // returns null without calling tokenReceivedCallback.
                            if (response.isSuccessful()) {
                                // The body can be read only once; only its length is logged
                                // because it contains the token.
                                String responseData = response.body().string();
                                // 响应中含有 token，不输出原文
                                SobLog.d(TAG, "Response length: " + responseData.length());

                                Gson gson = new Gson();
                                // 使用 fromJson 方法进行 JSON 数据反序列化
                                GetTokenResponseBean getTokenResponseBean = gson.fromJson(responseData, GetTokenResponseBean.class);
                                // Success is judged solely by a non-empty token; a reply with an
                                // empty or missing token is reported as "get token fail".
                                if (!TextUtils.isEmpty(getTokenResponseBean.getToken())) {
                                    if (tokenReceivedCallback != null) {
                                        tokenReceivedCallback.onTokenReceived(getTokenResponseBean);
                                    }
                                } else if (tokenReceivedCallback != null) {
                                    tokenReceivedCallback.onTokenReceivedFailed("get token fail");
                                }

                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            // Failures while building the request, such as a JSONException, are only printed here
            // and no callback is invoked.
            e.printStackTrace();
        }

    }


    /**
     * Unlike getTokenInfo, the body carries no appid or timestamp; random is sent instead.
     */
    public void registerDevice(String productKey, String productSecret, String random, String sign, String signtype, final IDeviceRegisterCallback deviceRegisterCallback) {
        try {
            JSONObject paramsBody = new JSONObject();
            paramsBody.put("productKey", productKey);
            paramsBody.put("deviceName", productSecret);
            paramsBody.put("random", random);
            paramsBody.put("signMethod", signtype);
            paramsBody.put("sign", sign);

            OkHttpUtils
                    .postString()
                    .url(NetworkConstants.getDeviceRegisterUrl())
                    .mediaType((MediaType.parse("application/json; charset=utf-8")))
                    .content(paramsBody.toString())
                    .build()
                    .execute(new Callback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (deviceRegisterCallback != null) {
                                deviceRegisterCallback.onDeviceRegisterFailed(e.getMessage());
                            }
                            ExceptionLogger.logException(e, new StringBuilder("error  ").append(call.toString()), TAG);
                        }

                        @Override
                        public void onResponse(Object response, int id) {

                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) {
                            // Here a non-2xx status is logged with its code, and parse errors are
                            // caught and reported through onDeviceRegisterFailed.
                            if (response.isSuccessful()) {
                                try {
                                    String responseData = response.body().string();
                                    // 响应中含有 deviceSecret，不输出原文
                                    SobLog.d(TAG, "Response length: " + responseData.length());

                                    Gson gson = new Gson();
                                    // 使用 fromJson 方法进行 JSON 数据反序列化
                                    DeviceRegisterRespBean getTokenResponseBean = gson.fromJson(responseData, DeviceRegisterRespBean.class);
                                    if (deviceRegisterCallback != null) {
                                        // Registration counts as successful only when a non-empty
                                        // deviceSecret comes back.
                                        if (!TextUtils.isEmpty(getTokenResponseBean.getDeviceSecret())) {
                                            deviceRegisterCallback.onDeviceRegisterSuccess(getTokenResponseBean);
                                        } else {
                                            deviceRegisterCallback.onDeviceRegisterFailed("deviceSecret is null");
                                        }
                                    }
                                } catch (Exception e) {
                                    if (deviceRegisterCallback != null) {
                                        deviceRegisterCallback.onDeviceRegisterFailed(e.getMessage());
                                    }
                                }
                            } else {
                                SobLog.d(TAG, "Request failed with status code: " + response.code());
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            // Build failures are rethrown to the caller as RuntimeException, whereas getTokenInfo
            // swallows them.
            throw new RuntimeException(e);
        }

    }

}
