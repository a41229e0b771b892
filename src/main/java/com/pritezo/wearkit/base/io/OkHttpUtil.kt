package com.pritezo.wearkit.base.io

import android.content.Context
import io.reactivex.rxjava3.core.Single
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * HTTP requests as Singles, with an HTTP cache of [cacheSizeMB] MB in the app's cache folder
 * (0: no cache). The Single gives the response, whatever its status; the caller closes it.
 */
class OkHttpUtil(context: Context, private val cacheSizeMB: Int) {

    private val cacheDir = File(context.cacheDir, "wk_http")

    private fun client(timeoutSeconds: Long): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        if (cacheSizeMB > 0) builder.cache(sharedCache(cacheDir, cacheSizeMB * 1024L * 1024L))
        return builder.build()
    }

    private fun cacheControl(seconds: Int): CacheControl? =
        if (cacheSizeMB > 0 && seconds > 0) CacheControl.Builder().maxStale(seconds, TimeUnit.SECONDS).build() else null

    /**
     * POSTs [json] (an empty object when null) as JSON.
     * @param cacheTime a cached response up to this many seconds old is used (needs a cache).
     * @param maxStale the same as [cacheTime].
     * @param timeoutSeconds for the connection, and for each read and write.
     */
    @JvmOverloads
    fun rxPost(
        url: String,
        json: JSONObject? = null,
        cacheTime: Int = 0,
        maxStale: Int = cacheTime,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
    ): Single<Response> {
        return Single.fromCallable {
            val body = (json ?: JSONObject()).toString().toRequestBody(JSON)
            val request = Request.Builder().url(url).post(body)
            cacheControl(maxStale)?.let { request.cacheControl(it) }
            client(timeoutSeconds.toLong()).newCall(request.build()).execute()
        }
    }

    /** GETs [url] with the [params] as query parameters. */
    @JvmOverloads
    fun rxGet(
        url: String,
        params: JSONObject? = null,
        cacheTime: Int = 0,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
    ): Single<Response> {
        return Single.fromCallable {
            val httpUrl = url.toHttpUrl().newBuilder()
            params?.keys()?.forEach { key -> httpUrl.addQueryParameter(key, params.opt(key)?.toString()) }
            val request = Request.Builder().url(httpUrl.build()).get()
            cacheControl(cacheTime)?.let { request.cacheControl(it) }
            client(timeoutSeconds.toLong()).newCall(request.build()).execute()
        }
    }

    companion object {
        private const val DEFAULT_TIMEOUT_SECONDS = 30
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** One cache per folder for the whole process: callers make an OkHttpUtil per request. */
        private val caches = HashMap<File, Cache>()

        @Synchronized
        private fun sharedCache(dir: File, maxSize: Long): Cache = caches.getOrPut(dir) { Cache(dir, maxSize) }
    }
}
