package com.pellanex.sdk.core.device.bt.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the vendor SDK's HTTP request that the device sends over Bluetooth for the phone to make. */
public class HttpRequestBean {
    private int id;
    private String method = "GET";
    private String url;
    private Map<String, String> headers = new LinkedHashMap<>();
    private String body;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Map<String, String> getHeaders() { return headers; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    @Override
    public String toString() {
        return "HttpRequestBean{id=" + id + ", method=" + method + ", url=" + url + "}";
    }
}
