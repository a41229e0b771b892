package com.pellanex.sdk.core.device.bt.http;

import android.content.Context;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.utils.SobLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the vendor SDK's HTTP tunnel: makes the request the device sent over Bluetooth and
 * answers on the same message id (command 67) with {"code":..,"body":..}; code -1 when no
 * response came.
 */
public class HttpClientManage {
    private static final String TAG = "HttpClientManage";
    private static final HttpClientManage INSTANCE = new HttpClientManage();
    private Context context;

    public static HttpClientManage getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void requestHttp(HttpRequestBean bean) {
        Request.Builder b = new Request.Builder().url(bean.getUrl());
        for (Map.Entry<String, String> h : bean.getHeaders().entrySet()) {
            b.addHeader(h.getKey(), h.getValue());
        }
        RequestBody body = bean.getBody() == null ? null
                : RequestBody.create(bean.getBody(), MediaType.parse("application/json; charset=utf-8"));
        b.method(bean.getMethod(), body);
        OkHttpUtils.getInstance().getOkHttpClient().newCall(b.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(bean.getId(), -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    answer(bean.getId(), r.code(), r.body() == null ? "" : r.body().string());
                }
            }
        });
    }

    private void answer(int id, int code, String body) {
        try {
            byte[] out = new JSONObject().put("code", code).put("body", body).toString()
                    .getBytes(StandardCharsets.UTF_8);
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(67, id, out);
        } catch (JSONException e) {
            SobLog.e(TAG, "answer: " + e.getMessage());
        }
    }
}
