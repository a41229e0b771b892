/*
 * Sets up an OkHttp builder with five-minute connect, read and write timeouts and direct
 * connections.
 */
package com.daltenix.tts

import okhttp3.OkHttpClient
import java.net.Proxy
import java.util.concurrent.TimeUnit

object HttpClientInitializer : (OkHttpClient.Builder) -> Unit {
    override fun invoke(builder: OkHttpClient.Builder) {
        builder.connectTimeout(5, TimeUnit.MINUTES)
        builder.readTimeout(5, TimeUnit.MINUTES)
        builder.writeTimeout(5, TimeUnit.MINUTES)
        // NO_PROXY makes every connection go direct, whatever the device proxy settings are.
        builder.proxy(Proxy.NO_PROXY)
    }
}
