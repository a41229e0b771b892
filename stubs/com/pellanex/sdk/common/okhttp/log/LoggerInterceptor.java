package com.pellanex.sdk.common.okhttp.log;

import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the vendor okhttp wrapper's logging interceptor: logs each request's method and
 * url, and the response code, with the text of the response body when showResponse is set.
 */
public class LoggerInterceptor implements Interceptor {
    private final String tag;
    private final boolean showResponse;

    public LoggerInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        SobLog.d(tag, "request: " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        StringBuilder sb = new StringBuilder("response: ").append(response.code()).append(' ').append(request.url());
        MediaType type = response.body() == null ? null : response.body().contentType();
        if (showResponse && type != null && ("json".equals(type.subtype()) || "text".equals(type.type()))) {
            sb.append(" ").append(response.peekBody(64 * 1024).string());
        }
        SobLog.d(tag, sb.toString());
        return response;
    }
}
