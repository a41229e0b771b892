/*
 * Authenticates a device against a token service and keeps the result in static fields that every
 * caller shares. doConnect first tries an AES-encrypted cache stored under
 * "productKey###deviceName"; a usable entry goes to hasAuth, otherwise state is cleared and
 * StarBurstAuthImpl fetches a token, after which the agent is asked for a sign. onSignUpdated
 * stores that sign, answers a pending updateToken callback, rewrites the cache and, on first
 * success, notifies connect callbacks. updateToken re-signs locally with the device secret once
 * the token has expired. doRegister and disconnect forward results or events to their callbacks.
 */
package com.pellanex.sdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.api.IAuthApi;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class AuthApiImpl implements IAuthApi {

    /**
     * Gates the one-time onIotConnected/onAuthentication broadcast in onSignUpdated and hasAuth;
     * doConnect clears it on a cache miss, and setIsAuthSuccess lets outside code reset it.
     */
    private static boolean isAuthSuccess = false;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AuthApiImpl sInstance;
    private Context mContext;
    /**
     * Token state is static, so doConnect, hasAuth, onSignUpdated and updateToken all read and
     * overwrite the same values whichever instance runs them.
     */
    public static String token = null;
    /**
     * Compared with NtpTimeSync.getAdjustedTime() in updateToken; after the reset to 0, any
     * positive adjusted time makes the token count as expired.
     */
    public static long expireTime = 0;
    public static String appId = null;
    public static String productKey = null;
    public static String productSecret = null;
    public static String deviceName = null;
    /**
     * Set only through hasAuth in the shown code and cleared on a cache miss; while it is empty,
     * updateToken cannot sign locally and takes the deviceConnect path instead.
     */
    public static String deviceSecret = null;
    /**
     * Written by onSignUpdated, hasAuth and updateToken; getBusinessSign turns null into an empty
     * string.
     */
    public static String businessSign = null;

    /**
     * Kept in registration order, which decides notification order; addLpConnectStateCallback
     * refuses duplicates.
     */
    private final List<IConnectCallback> mConnectCallbacks = new ArrayList<>();
    private static final String TAG = "AliLpImpl";

    private AuthApiImpl(Context context) {
        mContext = context;
    }


    /**
     * The context is used only when the first instance is created; later calls ignore their
     * argument.
     */
    public static AuthApiImpl getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AuthApiImpl.class) {
                if (sInstance == null) {
                    sInstance = new AuthApiImpl(context);
                }
            }
        }

        return sInstance;
    }

    @Override
    public void doConnect(String productKey, String deviceName, String password) {
        SobLog.d(TAG, "doConnect==" + deviceName + "==" +AuthApiImpl.deviceName);
        // Same key format that onSignUpdated and updateToken write, so a cache saved for one
        // productKey/deviceName pair is found only for that pair.
        String value = SdkSpUtils.getInstance().getStringValue(productKey + "###" + deviceName);
        SobLog.d(TAG, "value==" + value);
        if (!TextUtils.isEmpty(value)) {
            try {
                // The 16-byte MD5 of productKey serves as both AES key and IV, matching the
                // encryption in the two save paths.
                byte[] md5Key = MessageDigest.getInstance("MD5").digest(productKey.getBytes());
                byte[] valueDecrypted = AesCbcTools.decodeByCBC(md5Key, md5Key, ByteTools.hexToByteArr(value));
                String result = ByteTools.getString(valueDecrypted, "UTF8");
                // A decrypt, parse or null-result failure throws inside the try, so the method
                // falls through to a fresh token request.
                AuthCache cacheData = JsonUtils.stringToObject(result, AuthCache.class);
                SobLog.d(TAG, "cacheDataLen--" + (result == null ? -1 : result.length()));
                // The cached token is used only until 28,800,000 ms (eight hours) before its
                // stored expiry; e.g. expiretime 100,000,000 gives outtime 71,200,000, so adjusted
                // time 70,000,000 uses the cache while 72,000,000 refetches.
                long outtime = cacheData.getExpiretime() - 28800000;
                SobLog.d(TAG, "outtime--" + outtime);
                SobLog.d(TAG, "Systime--" + NtpTimeSync.getAdjustedTime());
                if (!TextUtils.isEmpty(cacheData.getToken()) && outtime > NtpTimeSync.getAdjustedTime()) {
                    // An entry with a token but no appId is not restored; control drops to the
                    // network path below.
                    if (!android.text.TextUtils.isEmpty(cacheData.getAppId())) {
                        hasAuth(productKey, deviceName, cacheData.getDs(), cacheData.getExpiretime(), cacheData.getSign2(), cacheData.getToken(), cacheData.getTimestamp2(), cacheData.getAppId());
                        return;
                    }
                    SobLog.d(TAG, "cache appId empty, fallback to re-auth");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.logException(e, new StringBuilder("doConnect--"), TAG);
            }
        }
        // Clears earlier results before the fetch so nothing stale is served; appId and
        // businessSign are left as they were.
        isAuthSuccess = false;
        token = null;
        expireTime = 0;
        deviceSecret = null;
        productSecret = null;
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.productKey =productKey;
        SobLog.d(TAG, "doConnect ==> productKey " + productKey + " deviceName ==> " + deviceName +
                " AliAgentImpl.sAuthTimestamp ==> " + AliAgentImpl.sAuthTimestamp);
        // Long.parseLong is outside the try, so a null or non-numeric sAuthTimestamp throws to the
        // caller; doRegister's success handler is one place that stores it.
        StarBurstAuthImpl.getInstance().getTokenInfo(productKey, deviceName, password, "hmacsha1", Long.parseLong(AliAgentImpl.sAuthTimestamp), new TokenReceivedCallback() {

            @Override
            public void onTokenReceived(GetTokenResponseBean getTokenResponseBean) {
                SobLog.d(TAG, "getTokenInfo = " + getTokenResponseBean.toString());
                // An empty token does nothing at all: no fields change and no failure callback
                // fires.
                if (!TextUtils.isEmpty(getTokenResponseBean.getToken())) {
                    token = getTokenResponseBean.getToken();
                    expireTime = getTokenResponseBean.getExpireTime();
                    if (!TextUtils.isEmpty(getTokenResponseBean.getAppId())) {
                        // A non-empty appId replaces the stored one; otherwise the previous appId
                        // is kept.
                        appId = getTokenResponseBean.getAppId();
                    }
                    // Passes the response's own appId, which may be empty, rather than the field;
                    // no sign is stored here, since onSignUpdated is where a sign is stored and
                    // callbacks fire.
                    AiAgentSdk.getInstance().getAgent().getSignByTokenFromDevice(getTokenResponseBean.getToken(), String.valueOf(NtpTimeSync.getAdjustedTime()), getTokenResponseBean.getAppId());
                }
            }

            @Override
            public void onTokenReceivedFailed(String errorMessage) {
                for (IConnectCallback connectCallback : mConnectCallbacks) {
                    // Every registered callback gets the service's message with code -1.
                    connectCallback.onIotConnectFailure(errorMessage, -1);
                }
            }
        });
    }

    @Override
    public void onSignUpdated(String businessSign) {
        TaggedLogger.logTagged("(onSignUpdated) sign ==> ", businessSign, TAG);
        AuthApiImpl.businessSign = businessSign;
        DebugLogger.logValue(new StringBuilder("expireTime = ").append(AuthApiImpl.expireTime).append(", tokenNull = ").append(AuthApiImpl.token == null).append(", appId = ").append(AuthApiImpl.appId).append(", productKey = ").append(AuthApiImpl.productKey).append(", deviceName = ").append(AuthApiImpl.deviceName).append(", businessSign = "), AuthApiImpl.businessSign, TAG);
        // Serves a callback saved by updateToken's deviceConnect path, then drops it so a later
        // sign does not call it again; that callback has already been told onUpdateFailed once.
        if (authInfoUpdateCallback != null) {
            AuthInfoRes authInfoRes = new AuthInfoRes();
            authInfoRes.setExpireTime(AuthApiImpl.expireTime);
            authInfoRes.setToken(AuthApiImpl.token);
            authInfoRes.setAppId(AuthApiImpl.appId);
            authInfoRes.setProductKey(AuthApiImpl.productKey);
            authInfoRes.setDeviceName(AuthApiImpl.deviceName);
            authInfoRes.setBusinessSign(getBusinessSign());
            authInfoUpdateCallback.onUpdateSuccess(authInfoRes);
            authInfoUpdateCallback = null;
        }
        // Built from the static fields; after a network fetch deviceSecret is null, so the saved
        // entry carries no secret until hasAuth restores one.
        AuthCache authCache = new AuthCache();
        authCache.setDs(AuthApiImpl.deviceSecret);
        authCache.setExpiretime(AuthApiImpl.expireTime);
        authCache.setToken(AuthApiImpl.token);
        authCache.setAppId(AuthApiImpl.appId);
        authCache.setSign2(AuthApiImpl.businessSign);
        authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
        String value = JsonUtils.objectToString(authCache);
        try {
            // A null productKey throws here and is caught, so the cache is simply not written.
            byte[] md5Key = MessageDigest.getInstance("MD5").digest(AuthApiImpl.productKey.getBytes());
            byte[] saveValue = AesCbcTools.encodeByCBC(md5Key, md5Key, value.getBytes());
            SdkSpUtils.getInstance().saveValue(productKey + "###" + AuthApiImpl.deviceName, ByteTools.byteArrToHex(saveValue));
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("onSignUpdated--"), TAG);
        }
        // Runs only on the first success; callbacks whose simple class name is exactly
        // "AliAgentImpl" are notified before all others, so a subclass or renamed class lands in
        // the second group.
        if (!isAuthSuccess) {
            isAuthSuccess = true;
            for (IConnectCallback connectCallback : mConnectCallbacks) {
                if (connectCallback.getClass().getSimpleName().equals("AliAgentImpl")) {
                    SobLog.d(TAG, "IConnectCallback ==> AliAgentImpl--" + connectCallback.getClass().getSimpleName());
                    connectCallback.onIotConnected();
                    connectCallback.onAuthentication();
                }
            }
            for (IConnectCallback connectCallback : mConnectCallbacks) {
                SobLog.d(TAG, "IConnectCallback ==> " + connectCallback.getClass().getSimpleName());
                if (!connectCallback.getClass().getSimpleName().equals("AliAgentImpl")) {
                    connectCallback.onIotConnected();
                    connectCallback.onAuthentication();
                }
            }
        }
    }


    private IAuthInfoUpdateCallback authInfoUpdateCallback;

    @Override
    public void updateToken(IAuthInfoUpdateCallback callback) {
        // Capture state at entry.
        long now = NtpTimeSync.getAdjustedTime();
        // Uses the NTP-adjusted clock, the same clock doConnect checks cache expiry against.
        boolean notExpired = expireTime > now;
        LogFormatter.logFormatted(new StringBuilder("updateToken() ENTER callbackNull=").append(callback == null).append(" now=").append(now).append(" expireTime=").append(expireTime).append(" notExpired=").append(notExpired).append(" appId=").append(appId).append(" productKey=").append(productKey).append(" deviceName=").append(deviceName).append(" tokenNull=").append(token == null).append(" tokenLen=").append(token == null ? -1 : token.length()).append(" deviceSecretEmpty=").append(TextUtils.isEmpty(deviceSecret)).append(" deviceSecretLen="), deviceSecret == null ? -1 : deviceSecret.length(), TAG);

        if (notExpired) {
            SobLog.d(TAG, "updateToken ==> token is not expired, do nothing");
            SobLog.d(TAG, "updateToken() EXIT (not expired)");
            return;
        }
        SobLog.d(TAG, "updateToken ==> token is expired");
        // Without a device secret there is nothing to sign with, so the callback is parked for
        // onSignUpdated and also told onUpdateFailed right away.
        if (TextUtils.isEmpty(deviceSecret)) {
            SobLog.d(TAG, "deviceSecret is empty => save callback and call deviceConnect() agentSdk=" + AiAgentSdk.getInstance() + " agent=" + (AiAgentSdk.getInstance() != null ? AiAgentSdk.getInstance().getAgent() : null));
            authInfoUpdateCallback = callback;
            try {
                // Throwable is caught, which covers a null SDK or agent, so the failure callback
                // below still runs.
                AiAgentSdk.getInstance().getAgent().deviceConnect();
                SobLog.d(TAG, "deviceConnect() called");
            } catch (Throwable t) {
                SobLog.d(TAG, "deviceConnect() threw: " + t);
            }
            if (callback != null) callback.onUpdateFailed();
            SobLog.d(TAG, "updateToken() EXIT (deviceConnect path)");
            return;
        }

        SobLog.d(TAG, "deviceSecret present => generate businessSign and callback onUpdateSuccess");
        long timestamp = NtpTimeSync.getAdjustedTime();
        // Null fields appear as the text "null"; with appId "a", token "t", productKey "p",
        // deviceName "d" and timestamp 5 the input is
        // "appId=a&token=t&productKey=p&deviceName=d&timestamp=5".
        String signContent = String.format("appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%d", appId, token, productKey, deviceName, timestamp);
        DebugLogger.logValue(new StringBuilder("sign input: timestamp=").append(timestamp).append(" signContentLen=").append(signContent == null ? -1 : signContent.length()).append(" sGetSignTimestamp="), AliAgentImpl.sGetSignTimestamp, TAG);
        try {
            businessSign = SignUtils.hmacSHA256(deviceSecret, signContent);
            // Requests send this timestamp beside the sign, so it must be the one just signed.
            AliAgentImpl.sGetSignTimestamp = String.valueOf(timestamp);
            SobLog.d(TAG, new StringBuilder("businessSign generated businessSignNull=").append(businessSign == null).append(" businessSignLen=").append(businessSign == null ? -1 : businessSign.length()).toString());
        } catch (Throwable e) {
            SobLog.d(TAG, "hmacSHA256 failed: " + e);
            SobLog.d(TAG, "updateToken() EXIT (sign failed)");
            // On signing failure businessSign and sGetSignTimestamp keep their old values, no
            // callback is invoked and the cache is not rewritten.
            return;
        }

        AuthInfoRes authInfoRes = new AuthInfoRes();
        authInfoRes.setExpireTime(expireTime);
        authInfoRes.setToken(token);
        authInfoRes.setAppId(appId);
        authInfoRes.setProductKey(productKey);
        authInfoRes.setDeviceName(deviceName);
        authInfoRes.setBusinessSign(getBusinessSign());
        LogFormatter.logFormatted(new StringBuilder("authInfoRes prepared: expireTime=").append(authInfoRes.getExpireTime()).append(" tokenNull=").append(authInfoRes.getToken() == null).append(" tokenLen=").append(authInfoRes.getToken() == null ? -1 : authInfoRes.getToken().length()).append(" appId=").append(authInfoRes.getAppId()).append(" productKey=").append(authInfoRes.getProductKey()).append(" deviceName=").append(authInfoRes.getDeviceName()).append(" businessSignNull=").append(authInfoRes.getBusinessSign() == null).append(" businessSignLen="), authInfoRes.getBusinessSign() == null ? -1 : authInfoRes.getBusinessSign().length(), TAG);

        if (callback != null) {
            SobLog.d(TAG, "invoke callback.onUpdateSuccess(authInfoRes)");
            try {
                // Exceptions from the caller's handler are swallowed so the cache write below
                // still happens.
                callback.onUpdateSuccess(authInfoRes);
                SobLog.d(TAG, "callback.onUpdateSuccess done");
            } catch (Throwable t) {
                SobLog.d(TAG, "callback.onUpdateSuccess threw: " + t);
            }
        } else {
            SobLog.d(TAG, "callback is null, skip onUpdateSuccess");
        }

        // Persists the new sign and its timestamp so doConnect can restore them; the entry layout
        // matches onSignUpdated's.
        AuthCache authCache = new AuthCache();
        authCache.setDs(deviceSecret);
        authCache.setExpiretime(expireTime);
        authCache.setToken(token);
        authCache.setAppId(appId);
        authCache.setSign2(businessSign);
        authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
        String value = JsonUtils.objectToString(authCache);
        SobLog.d(TAG, new StringBuilder("authCache json ready: valueNull=").append(value == null).append(" valueLen=").append(value == null ? -1 : value.length()).toString());
        String spKey = productKey + "###" + deviceName;
        TaggedLogger.logTagged("save cache start: spKey=", spKey, TAG);
        try {
            byte[] md5Key = MessageDigest.getInstance("MD5").digest(productKey.getBytes());
            SobLog.d(TAG, new StringBuilder("md5(productKey) generated: keyLen=").append(md5Key == null ? -1 : md5Key.length).toString());
            byte[] saveValue = AesCbcTools.encodeByCBC(md5Key, md5Key, value.getBytes());
            String hex = ByteTools.byteArrToHex(saveValue);
            SobLog.d(TAG, new StringBuilder("aes encode done: saveValueLen=").append(saveValue == null ? -1 : saveValue.length).append(" hexLen=").append(hex == null ? -1 : hex.length()).toString());
            SdkSpUtils.getInstance().saveValue(spKey, hex);
            SobLog.d(TAG, "save cache success");
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("save cache failed: "), TAG);
        }
        SobLog.d(TAG, "updateToken() EXIT");
    }

    @Override
    public String getBusinessSign() {
        // Never returns null, so callers can send it without a check.
        return AuthApiImpl.businessSign == null ? "" : AuthApiImpl.businessSign;
    }

    /**
     * Restores a complete auth state from cached values: signInput becomes businessSign and
     * version becomes sGetSignTimestamp. The first success notifies all callbacks in registration
     * order with no AliAgentImpl priority; later calls only repeat onIotConnected for callbacks
     * named "AliAgentImpl".
     */
    public void hasAuth(String productKey, String deviceName, String deviceSecret, long expireTime,
                        String signInput, String token, String version, String appId) {
        AuthApiImpl.productKey = productKey;
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.deviceSecret = deviceSecret;
        AuthApiImpl.expireTime = expireTime;
        AuthApiImpl.businessSign = signInput;
        AuthApiImpl.token = token;
        AuthApiImpl.appId = appId;
        AliAgentImpl.sGetSignTimestamp = version;
        SobLog.d("AliLpImpl", "hasAuth");
        if (!isAuthSuccess) {
            isAuthSuccess = true;
            for (IConnectCallback connectCallback : mConnectCallbacks) {
                connectCallback.onIotConnected();
                connectCallback.onAuthentication();
            }
        } else {
            for (IConnectCallback connectCallback : mConnectCallbacks) {
                if (connectCallback.getClass().getSimpleName().equals("AliAgentImpl")) {
                    SobLog.d(TAG, "IConnectCallback ==> AliAgentImpl--" + connectCallback.getClass().getSimpleName());
                    connectCallback.onIotConnected();
                }
            }
        }
    }

    @Override
    public void doRegister(String ProductKey, String DeviceName, String ProductSecret, String timeStamp, String sonce, IRegisterCallback iRegisterCallback) {
        // The timestamp goes in before the product secret in this call, the reverse of this
        // method's own parameter order.
        StarBurstAuthImpl.getInstance().registerDevice(ProductKey, DeviceName, timeStamp, ProductSecret, "hmacsha1", new IDeviceRegisterCallback() {

            @Override
            public void onDeviceRegisterSuccess(DeviceRegisterRespBean deviceRegisterRespBean) {
                SobLog.d(TAG, "register success ==> " + deviceRegisterRespBean.toString());
                // Registration results go into FGSInfoConfig statics, and the timestamp into
                // sAuthTimestamp, which doConnect later parses.
                FGSInfoConfig.sDeviceName = deviceRegisterRespBean.getDeviceName();
                FGSInfoConfig.sDeviceSecret = deviceRegisterRespBean.getDeviceSecret();
                FGSInfoConfig.sProductKey = deviceRegisterRespBean.getProductKey();
                FGSInfoConfig.sTimeStamp = timeStamp;
                FGSInfoConfig.sonce = sonce;
                AliAgentImpl.sAuthTimestamp = timeStamp;
                if (iRegisterCallback != null) {
                    iRegisterCallback.onRegisterSuccess(ProductKey, deviceRegisterRespBean.getDeviceName(), deviceRegisterRespBean.getDeviceSecret(), timeStamp, sonce);
                }
            }

            @Override
            public void onDeviceRegisterFailed(String errorMessage) {
                TaggedLogger.logTagged("register error ==> ", errorMessage, TAG);
                if (iRegisterCallback != null) {
                    // Failures are reported with code -100 and the service's message.
                    iRegisterCallback.onRegisterFailed(errorMessage, -100);
                }
            }
        });
    }

    @Override
    public void addLpConnectStateCallback(IConnectCallback connctCallback) {
        SobLog.d("AliLpImpl", "addLpConnectStateCallback");
        // The check uses equals, so registering the same callback twice keeps one entry.
        if (!mConnectCallbacks.contains(connctCallback)) {
            mConnectCallbacks.add(connctCallback);
        }
    }

    @Override
    public void disconnect() {
        // Only notifies; isAuthSuccess, the token and the cache are left unchanged.
        for (IConnectCallback connectCallback : mConnectCallbacks) {
            connectCallback.onIotDisconnected();
        }
    }

    public static boolean isAuthSuccess() {
        return isAuthSuccess;
    }

    /**
     * Clearing this makes the next onSignUpdated or hasAuth run the full connect broadcast again.
     */
    public static void setIsAuthSuccess(boolean isAuthSuccess) {
        AuthApiImpl.isAuthSuccess = isAuthSuccess;
    }
}
