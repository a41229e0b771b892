package com.pellanex.sdk.common.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.pellanex.sdk.common.okhttp.builder.GetBuilder;
import com.pellanex.sdk.common.okhttp.builder.PostFormBuilder;
import com.pellanex.sdk.common.okhttp.builder.PostStringBuilder;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the vendor okhttp wrapper's entry: one client (set by initClient), builders for
 * GET, form POST and string POST, and the main-thread executor that callbacks are delivered on.
 */
public class OkHttpUtils {
    private static volatile OkHttpUtils instance;
    private final OkHttpClient okHttpClient;
    private final Executor delivery;

    public OkHttpUtils(OkHttpClient client) {
        this.okHttpClient = client == null ? new OkHttpClient() : client;
        final Handler main = new Handler(Looper.getMainLooper());
        this.delivery = main::post;
    }

    public static OkHttpUtils initClient(OkHttpClient client) {
        synchronized (OkHttpUtils.class) {
            instance = new OkHttpUtils(client);
        }
        return instance;
    }

    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils(null);
                }
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Executor getDelivery() {
        return delivery;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }
}
