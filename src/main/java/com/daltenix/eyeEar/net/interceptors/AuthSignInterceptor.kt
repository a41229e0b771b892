package com.daltenix.eyeEar.net.interceptors

import cn.hutool.crypto.digest.MD5
import com.daltenix.eyeEar.config.AppConfig
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Signs the backend's requests by the tag that each API method gives them:
 * - "AK_SN": the device's ak and sn (azureConfig of the device record) as query parameters;
 * - "Hoinnet": the user's access key, once login or registration has stored one, as a bearer token;
 * - "HoinnetAppSign" (login, register): a timestamp and the lowercase MD5 of body + timestamp +
 *   channel.
 * Untagged requests pass unchanged.
 */
class AuthSignInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val keyResult = AppConfig.settings.get().keyResult
        val signed = when (request.tag(String::class.java)) {
            "AK_SN" -> request.newBuilder().url(
                request.url.newBuilder()
                    .setQueryParameter("ak", keyResult.azureConfig.ak)
                    .setQueryParameter("sn", keyResult.azureConfig.sn)
                    .build()
            ).build()

            "Hoinnet" -> keyResult.userAccessKey?.takeIf { it.isNotEmpty() }
                ?.let { request.newBuilder().header("Authorization", "Bearer $it").build() }
                ?: request

            "HoinnetAppSign" -> {
                val timestamp = System.currentTimeMillis().toString()
                val body = Buffer().also { request.body?.writeTo(it) }.readUtf8()
                request.newBuilder()
                    .header("timestamp", timestamp)
                    .header("sign", MD5.create().digestHex(body + timestamp + keyResult.channel).lowercase())
                    .build()
            }

            else -> request
        }
        return chain.proceed(signed)
    }
}
