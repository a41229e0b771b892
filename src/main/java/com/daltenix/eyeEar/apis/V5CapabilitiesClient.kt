package com.daltenix.eyeEar.apis

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Built on first access and reused afterwards; connect and read each time out after 10 seconds.
 */
private val v5CapabilitiesClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .build()
}
