package com.pellanex.sdk.core.auth.model;

/** Stand-in for the vendor SDK's token answer. */
public class GetTokenResponseBean {
    private String token;
    private long expireTime;
    private String appId;
    private String deviceSecret;

    public String getToken() { return token; }
    public long getExpireTime() { return expireTime; }
    public String getAppId() { return appId; }
    public String getDeviceSecret() { return deviceSecret; }

    @Override
    public String toString() {
        return "GetTokenResponseBean{appId=" + appId + ", expireTime=" + expireTime + "}";
    }
}
