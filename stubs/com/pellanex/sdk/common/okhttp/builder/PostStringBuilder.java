package com.pellanex.sdk.common.okhttp.builder;

import com.pellanex.sdk.common.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Stand-in for the vendor okhttp wrapper's string POST builder: content sent with its media type. */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    @Override
    public RequestCall build() {
        RequestBody body = RequestBody.create(content == null ? "" : content,
                mediaType == null ? TEXT_PLAIN : mediaType);
        return new RequestCall(requestBuilder().post(body).build(), id);
    }
}
