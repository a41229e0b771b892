/*
 * Holds authentication details that Gson fills from JSON, with a getter and setter for each field.
 */
package com.pellanex.sdk.resp;

import com.google.gson.annotations.SerializedName;

/**
 * 鉴权相关信息
 */
public class AuthInfoRes
{
    /**
     * token
     */
    @SerializedName("token")
    private String token;
    /**
     * appId
     */
    @SerializedName("appId")
    private String appId;
    /**
     * 域名
     */
    @SerializedName("host")
    private String host;
    /**
     * 过期时间
     */
    @SerializedName("expireTime")
    private Long expireTime;

    /**
     * 业务接口鉴权
     */
    private String businessSign;

    private String productKey;

    private String deviceName;
    /**
     * Kept as one string; nothing here splits it into separate parameters.
     */
    @SerializedName("urlParams")
    private String urlParams;

    public String getAppId()
    {
        return appId;
    }

    public String getBusinessSign()
    {
        // Returns an empty string instead of null when no sign was set or parsed.
        if(businessSign == null){
            return "";
        }
        return businessSign;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    /**
     * A boxed Long, so this is null when the JSON has no expireTime.
     */
    public Long getExpireTime()
    {
        return expireTime;
    }

    public String getHost()
    {
        return host;
    }

    public String getProductKey()
    {
        return productKey;
    }

    public String getToken()
    {
        return token;
    }

    public String getUrlParams()
    {
        return urlParams;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public void setBusinessSign(String businessSign)
    {
        this.businessSign = businessSign;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setExpireTime(Long expireTime)
    {
        this.expireTime = expireTime;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setProductKey(String productKey)
    {
        this.productKey = productKey;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setUrlParams(String urlParams)
    {
        this.urlParams = urlParams;
    }
}
