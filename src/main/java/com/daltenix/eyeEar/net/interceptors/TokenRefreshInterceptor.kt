package com.daltenix.eyeEar.net.interceptors

import com.blankj.utilcode.util.GsonUtils
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.helpers.NetHelper
import com.daltenix.eyeEar.net.AuthApi
import com.daltenix.eyeEar.utils.logNet
import okhttp3.Interceptor
import okhttp3.Response

/**
 * When the backend answers a "Hoinnet" request with 401, the stored refresh key buys a new key
 * pair from service/user/refreshToken; the pair is saved and the request is sent once more (signed
 * again by AuthSignInterceptor, which runs after this one). Without a refresh key, or when the
 * refresh fails, the 401 reaches the caller.
 */
class TokenRefreshInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code != 401 || request.tag(String::class.java) != "Hoinnet" ||
            request.url.encodedPath.endsWith("refreshToken")
        ) return response
        val refreshKey = AppConfig.settings.get().keyResult.userRefreshKey
        if (refreshKey.isNullOrEmpty() || !refresh(refreshKey)) return response
        response.close()
        return chain.proceed(request)
    }

    private fun refresh(refreshKey: String): Boolean {
        val text = runCatching {
            NetHelper.get().createService(AuthApi::class)
                .queryRefreshToken(body = mapOf("refreshKey" to refreshKey)).execute()
                .body()?.use { it.string() }
        }.getOrNull() ?: return false
        val result = runCatching { GsonUtils.fromJson(text, RegisterResult::class.java) }.getOrNull()
        val user = result?.data
        if (result?.code != 0 || user?.accessKey.isNullOrEmpty()) {
            "refreshToken failed: $text".logNet()
            return false
        }
        val settings = AppConfig.settings.get()
        settings.saveKeyResult(
            settings.keyResult.copy(userAccessKey = user?.accessKey, userRefreshKey = user?.refreshKey ?: refreshKey)
        )
        return true
    }
}
