package com.pellanex.sdk.common.okhttp.builder;

import com.pellanex.sdk.common.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;

/** Stand-in for the vendor okhttp wrapper's GET builder: params go into the query string. */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            u.addQueryParameter(p.getKey(), p.getValue());
        }
        return new RequestCall(requestBuilder().url(u.build()).get().build(), id);
    }
}
