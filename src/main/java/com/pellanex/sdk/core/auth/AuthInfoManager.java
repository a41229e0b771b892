/*
 * Keeps the SDK's authentication data in the static fields of AuthApiImpl and decides when to
 * refresh it. getAuthInfo returns a snapshot of those fields unless the NTP-adjusted clock is past
 * their expiry; in that case it asks AuthApiImpl to refresh and passes the outcome to the caller's
 * callback. handleUnauthorized checks a failed request's status code, exception message and body
 * for a 401, and on a hit calls tokenError. tokenError wipes the cached token fields and the
 * persisted entry for the product/device key, then starts a refresh. A lock-guarded record of the
 * last key and time collapses repeated 401s for one key into a single refresh.
 */
package com.pellanex.sdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.core.auth.api.IAuthApi;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;

import okhttp3.Response;

public class AuthInfoManager {
    private static final String TAG = "AuthInfoManager";
    /**
     * Window in milliseconds; a second unauthorized refresh for the same cacheKey inside it is
     * skipped.
     */
    private static final long UNAUTHORIZED_REFRESH_INTERVAL_MS = 3000;
    /**
     * Makes the check and update of the two dedupe fields below one step, so concurrent tokenError
     * calls for the same key cannot both pass.
     */
    private static final Object TOKEN_ERROR_LOCK = new Object();
    /**
     * An empty value never matches in the dedupe check, because that check first requires a
     * non-empty key.
     */
    private static String sLastUnauthorizedCacheKey = "";
    /**
     * Measured with System.currentTimeMillis, not the NTP-adjusted time used by getAuthInfo.
     */
    private static long sLastUnauthorizedRefreshAt = 0;

    /**
     * All cached fields are read into locals first, so the cache branch reports one consistent
     * snapshot even if another thread clears or refreshes the statics meanwhile. A null callback
     * is allowed, and its results are then only logged.
     */
    public static void getAuthInfo(Context context, IAuthInfoGetCallback authInfoGetCallback) {
        long expireTime = AuthApiImpl.expireTime;
        String token = AuthApiImpl.token;
        String appId = AuthApiImpl.appId;
        String businessSign = AuthApiImpl.businessSign;
        String productKey = AuthApiImpl.productKey;
        String deviceName = AuthApiImpl.deviceName;

        long now = NtpTimeSync.getAdjustedTime();
        // The comparison is strict, so now equal to expireTime still counts as valid. After
        // clearAuthInfo or tokenError, expireTime is 0, so any positive now takes the refresh
        // branch.
        boolean hasExpire = now > expireTime;

        SobLog.d(TAG, "getAuthInfo() ENTER context=" + context
                + " callbackNull=" + (authInfoGetCallback == null));
        SobLog.d(TAG, "cached auth values: now=" + now
                + " expireTime=" + expireTime
                + " hasExpire=" + hasExpire
                + " tokenNull=" + (token == null)
                + " tokenLen=" + (token == null ? -1 : token.length())
                + " appId=" + appId
                + " productKey=" + productKey
                + " deviceName=" + deviceName
                + " businessSignNull=" + (businessSign == null)
                + " businessSignLen=" + (businessSign == null ? -1 : businessSign.length()));

        IAuthApi authApiImpl = AuthApiImpl.getInstance(context);
        SobLog.d(TAG, "AuthApiImpl.getInstance() => " + authApiImpl);

        // 过期更新鉴权信息，否则直接从缓存中取出
        SobLog.d(TAG, "branch => " + (hasExpire ? "EXPIRED: updateToken()" : "NOT_EXPIRED: use cache"));
        if (hasExpire) {
            SobLog.d(TAG, "calling updateToken()...");
            // onRequestSuccess only logs; the caller is notified only from onUpdateFailed or
            // onUpdateSuccess.
            authApiImpl.updateToken(new IAuthInfoUpdateCallback() {
                @Override
                public void onRequestSuccess() {
                    SobLog.d(TAG, "updateToken onRequestSuccess()");
                }

                @Override
                public void onUpdateFailed() {
                    SobLog.d(TAG, "updateToken onUpdateFailed()");
                    if (authInfoGetCallback != null) {
                        authInfoGetCallback.onLoadFailed();
                    }
                }

                @Override
                public void onUpdateSuccess(AuthInfoRes authInfoRes) {
                    SobLog.d(TAG, "updateToken onUpdateSuccess() authInfoRes=" + authInfoRes);
                    if (authInfoGetCallback != null) {
                        SobLog.d(TAG, "invoke authInfoGetCallback.onAuthInfoLoad() from onUpdateSuccess");
                        authInfoGetCallback.onAuthInfoLoad(authInfoRes);
                    } else {
                        SobLog.d(TAG, "authInfoGetCallback is null, drop onAuthInfoLoad (onUpdateSuccess)");
                    }
                }
            });
        } else {
            // Built from the local snapshot rather than by re-reading the statics.
            AuthInfoRes authInfoRes = new AuthInfoRes();
            authInfoRes.setExpireTime(expireTime);
            authInfoRes.setToken(token);
            authInfoRes.setAppId(appId);
            authInfoRes.setProductKey(productKey);
            authInfoRes.setDeviceName(deviceName);
            authInfoRes.setBusinessSign(businessSign);

            LogFormatter.logFormatted(new StringBuilder("use cached authInfoRes => "
                    + " expireTime=" + authInfoRes.getExpireTime()
                    + " tokenNull=" + (authInfoRes.getToken() == null)
                    + " tokenLen=" + (authInfoRes.getToken() == null ? -1 : authInfoRes.getToken().length())
                    + " appId=" + authInfoRes.getAppId()
                    + " productKey=" + authInfoRes.getProductKey()
                    + " deviceName=" + authInfoRes.getDeviceName()
                    + " businessSignNull=" + (authInfoRes.getBusinessSign() == null)
                    + " businessSignLen="),
                    authInfoRes.getBusinessSign() == null ? -1 : authInfoRes.getBusinessSign().length(), TAG);

            if (authInfoGetCallback != null) {
                SobLog.d(TAG, "invoke authInfoGetCallback.onAuthInfoLoad() from cache branch");
                authInfoGetCallback.onAuthInfoLoad(authInfoRes);
            } else {
                SobLog.d(TAG, "authInfoGetCallback is null, drop onAuthInfoLoad (cache branch)");
            }
        }
        SobLog.d(TAG, "getAuthInfo() EXIT");
    }

    /**
     * Unlike tokenError, this also nulls productKey, deviceName and both secrets. It leaves the
     * persisted SdkSpUtils entry and the dedupe record untouched, and does not start a refresh.
     */
    public static void clearAuthInfo(Context context) {
        AuthApiImpl.expireTime = 0;
        AuthApiImpl.token = null;
        AuthApiImpl.appId = null;
        AuthApiImpl.businessSign = null;
        AuthApiImpl.productKey = null;
        AuthApiImpl.deviceName = null;
        AuthApiImpl.deviceSecret = null;
        AuthApiImpl.productSecret = null;
        AuthApiImpl.setIsAuthSuccess(false);
    }

    /**
     * Every argument may be null. A null throwable gives an empty message, a null response gives
     * code -1 and an empty body, and any one of the three signals is enough to trigger tokenError.
     */
    public static void handleUnauthorized(Context context, AuthInfoRes fallbackAuthInfoRes, Throwable throwable, Response response) {
        String throwableMessage = throwable != null ? throwable.getMessage() : "";
        int responseCode = response != null ? response.code() : -1;
        // peekBody 只读取响应体而不消耗掉原始流
        String responseBody = "";
        if (response != null) {
            try {
                // peekBody with Long.MAX_VALUE copies the whole body, so whoever owns the response
                // can still read it afterwards.
                responseBody = response.peekBody(Long.MAX_VALUE).string();
            } catch (IOException e) {
                // The body then stays empty, and detection relies on the status code and exception
                // message alone.
                SobLog.d(TAG, "peek unauthorized response body failed: " + e.getMessage());
            }
        }

        boolean isUnauthorizedCode = responseCode == 401;
        // A plain substring test, so a message such as "HTTP 401 Unauthorized" matches.
        boolean isUnauthorizedThrowable = !TextUtils.isEmpty(throwableMessage) && throwableMessage.contains("401");
        boolean isUnauthorizedBody = isUnauthorizedBody(responseBody);
        if (isUnauthorizedCode || isUnauthorizedThrowable || isUnauthorizedBody) {
            SobLog.d(TAG, "handleUnauthorized hit: responseCode=" + responseCode
                    + ", throwableMsg=" + throwableMessage
                    + ", responseBody=" + responseBody);
            tokenError(context, fallbackAuthInfoRes);
        }
    }

    /**
     * 匹配常见授权失败响应体
     */
    private static boolean isUnauthorizedBody(String responseBody) {
        if (TextUtils.isEmpty(responseBody)) {
            return false;
        }

        // Only these two spacings match. For example {"code":401,"msg":"x"} matches, while {"code"
        // : 401} does not.
        return responseBody.contains("\"code\":401") || responseBody.contains("\"code\": 401");
    }

    /**
     * 清理本地缓存的 token 相关信息，然后调用 updateToken 重新鉴权
     */
    public static void tokenError(Context context, AuthInfoRes fallbackAuthInfoRes) {
        // Non-empty fallback values win and the current statics fill any gaps. For example, a
        // fallback with productKey "pk1" and an empty deviceName, while the cache holds "dev1",
        // gives productKey "pk1" and deviceName "dev1".
        String productKey = fallbackAuthInfoRes != null && !TextUtils.isEmpty(fallbackAuthInfoRes.getProductKey())
                ? fallbackAuthInfoRes.getProductKey() : AuthApiImpl.productKey;
        String deviceName = fallbackAuthInfoRes != null && !TextUtils.isEmpty(fallbackAuthInfoRes.getDeviceName())
                ? fallbackAuthInfoRes.getDeviceName() : AuthApiImpl.deviceName;

        String cacheKey = "";
        // If either part is missing the key stays empty, which disables dedupe and skips clearing
        // the persisted entry.
        if (!TextUtils.isEmpty(productKey) && !TextUtils.isEmpty(deviceName)) {
            cacheKey = productKey + "###" + deviceName;
        }
        synchronized (TOKEN_ERROR_LOCK) {
            long now = System.currentTimeMillis();
            // 短窗口去重，避免重复 updateToken
            if (!TextUtils.isEmpty(cacheKey) && cacheKey.equals(sLastUnauthorizedCacheKey)
                    && now - sLastUnauthorizedRefreshAt < UNAUTHORIZED_REFRESH_INTERVAL_MS) {
                SobLog.d(TAG, "skip duplicated unauthorized refresh, cacheKey=" + cacheKey);
                return;
            }
            // Recorded before the refresh starts, so the window counts from the attempt, whether
            // or not the refresh succeeds.
            sLastUnauthorizedRefreshAt = now;
            sLastUnauthorizedCacheKey = cacheKey;
        }

        SobLog.d(TAG, "tokenError: clear local auth cache and refresh token, cacheKey=" + cacheKey);

        // Written back only when non-empty, so a missing fallback value never erases a known
        // identity.
        if (!TextUtils.isEmpty(productKey)) {
            AuthApiImpl.productKey = productKey;
        }
        if (!TextUtils.isEmpty(deviceName)) {
            AuthApiImpl.deviceName = deviceName;
        }

        // Zero forces the next getAuthInfo into its refresh branch. The secrets are kept here,
        // unlike in clearAuthInfo.
        AuthApiImpl.expireTime = 0;
        AuthApiImpl.token = null;
        AuthApiImpl.appId = null;
        AuthApiImpl.businessSign = null;
        AuthApiImpl.setIsAuthSuccess(false);

        if (!TextUtils.isEmpty(cacheKey)) {
            // Overwrites the value persisted under productKey###deviceName with an empty string.
            SdkSpUtils.getInstance().saveValue(cacheKey, "");
        }

        IAuthApi authApiImpl = AuthApiImpl.getInstance(context);
        // The refresh outcome is only logged; callers see the new token through a later
        // getAuthInfo.
        authApiImpl.updateToken(new IAuthInfoUpdateCallback() {
            @Override
            public void onRequestSuccess() {
                SobLog.d(TAG, "tokenError refresh token request success");
            }

            @Override
            public void onUpdateFailed() {
                SobLog.d(TAG, "tokenError refresh token failed");
            }

            @Override
            public void onUpdateSuccess(AuthInfoRes authInfoRes) {
                SobLog.d(TAG, "tokenError refresh token success");
            }
        });
    }
}
