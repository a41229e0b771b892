package com.pellanex.sdk.common.okhttp.builder;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.RequestBuilder;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.OkHttpHeadersUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;

/**
 * Stand-in for the vendor okhttp wrapper's request builder: url, headers, params, then build()
 * gives a RequestCall. The auth and debug headers are added by OkHttpHeadersUtils.
 */
@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> extends RequestBuilder {
    protected String url;
    protected Object tag;
    protected int id;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected String content;
    protected MediaType mediaType;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T id(int id) {
        this.id = id;
        return (T) this;
    }

    @Override
    public T addHeader(String name, String value) {
        headers.put(name, value);
        return (T) this;
    }

    public T addParams(String key, String value) {
        params.put(key, value);
        return (T) this;
    }

    /** The body of a string post; other builders have none. */
    public T content(String content) {
        this.content = content;
        return (T) this;
    }

    public T mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return (T) this;
    }

    public T addCommonHeaders(AuthInfoRes authInfo) {
        return (T) OkHttpHeadersUtils.INSTANCE.addCommonHeaders(this, authInfo);
    }

    public T addPpeHeadersIfNeeded() {
        return (T) OkHttpHeadersUtils.INSTANCE.addPpeHeadersIfNeeded(this);
    }

    protected okhttp3.Request.Builder requestBuilder() {
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url).tag(tag);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getKey() != null && h.getValue() != null) {
                b.addHeader(h.getKey(), h.getValue());
            }
        }
        return b;
    }

    public abstract RequestCall build();
}
