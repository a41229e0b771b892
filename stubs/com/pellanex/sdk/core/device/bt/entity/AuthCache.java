package com.pellanex.sdk.core.device.bt.entity;

/** Stand-in for the vendor SDK's cached auth of one device (stored encrypted). */
public class AuthCache {
    private String token;
    private String appId;
    private long expiretime;
    private String ds;
    private String sign2;
    private String timestamp2;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public long getExpiretime() { return expiretime; }
    public void setExpiretime(long expiretime) { this.expiretime = expiretime; }
    public String getDs() { return ds; }
    public void setDs(String ds) { this.ds = ds; }
    public String getSign2() { return sign2; }
    public void setSign2(String sign2) { this.sign2 = sign2; }
    public String getTimestamp2() { return timestamp2; }
    public void setTimestamp2(String timestamp2) { this.timestamp2 = timestamp2; }
}
