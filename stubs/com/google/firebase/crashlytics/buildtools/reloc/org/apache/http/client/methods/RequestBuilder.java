package com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods;

/**
 * Stand-in for the relocated Apache request builder that OkHttpHeadersUtils imports (firebase
 * build tools, not served). Only the member it calls: adding a header and going on with the same
 * builder. The okhttp wrapper's builders (com.pellanex.sdk.common.okhttp.builder) extend it, so the
 * header helpers of OkHttpHeadersUtils work on them.
 */
public abstract class RequestBuilder {
    public abstract RequestBuilder addHeader(String name, String value);
}
