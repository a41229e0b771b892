package com.daltenix.eyeEar.apis

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * EApiCore builds it on first access and reuses it afterwards; connect and read each time out
 * after 10 seconds.
 */
internal fun createV5CapabilitiesClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .build()
