/*
 * Runs one decoded proxy request on OkHttp and turns every outcome into a Response, so callers
 * never see an exception. execute builds a new client per call with the request's timeout, builds
 * the request with buildRequest, and copies the code, headers and body. Any exception, including
 * an unsupported method from buildRequest, becomes a Response with code 0 and a status from
 * classifyError. executeAsync only defers execute until subscription.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.map

import io.reactivex.rxjava3.core.Single
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 纯 OkHttp 代理执行器：按方法构造请求、执行，并将结果或异常分类映射为回包。
 */
internal object OkHttpExecutor {

    /**
     * 同步执行请求，返回回包；失败时按异常分类得到 status，code=0。
     */
    fun execute(request: HttpTlvCodec.Request): HttpTlvCodec.Response {
        return try {
            // Negative values are raised too: -5 becomes a 1 ms limit.
            val timeoutMs = request.timeoutMs.coerceAtLeast(1L) // guard 0 -> callTimeout(0)=0=no-timeout
            // callTimeout bounds the whole call, redirects included, so the code returned is that
            // of the final response.
            val client = OkHttpClient.Builder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
            val okRequest = buildRequest(request)
            // Non-2xx codes do not throw; a 404 returns status 0 with code 404.
            val okResponse = client.newCall(okRequest).execute()
            val code = okResponse.code
            // The whole body is read into memory.
            val bodyBytes = okResponse.body?.bytes()
            // Keeps header order, but a repeated name keeps only its last value: two Set-Cookie
            // headers leave one entry.
            val headers = LinkedHashMap<String, String>()
            for ((name, value) in okResponse.headers) {
                headers[name] = value
            }
            HttpTlvCodec.Response(
                id = request.id,
                status = 0,
                code = code,
                headers = headers,
                body = bodyBytes
            )
        } catch (e: Exception) {
            HttpTlvCodec.Response(
                id = request.id,
                status = classifyError(e),
                code = 0
            )
        }
    }

    private fun buildRequest(request: HttpTlvCodec.Request): Request {
        // A malformed URL throws here; execute catches it and classifyError maps it by message.
        val builder = Request.Builder().url(request.url)
        for ((name, value) in request.headers) {
            builder.addHeader(name, value)
        }
        val method = request.method.uppercase(Locale.ROOT)
        // Uppercasing lets "post" match POST; any other method throws
        // UnsupportedOperationException, which classifyError maps to 3.
        when (method) {
            "GET" -> builder.get()
            "HEAD" -> builder.head()
            "DELETE" -> builder.delete()
            "PUT", "POST", "PATCH" -> {
                val mediaTypeValue = request.headers["Content-Type"]
                    ?: "application/octet-stream"
                // These methods need a body, so a null body is sent as an empty one.
                val bytes = request.body ?: ByteArray(0)
                val requestBody = bytes.toRequestBody(mediaTypeValue.toMediaType())
                when (method) {
                    "PUT" -> builder.put(requestBody)
                    "POST" -> builder.post(requestBody)
                    "PATCH" -> builder.patch(requestBody)
                }
            }
            else -> throw UnsupportedOperationException("Unsupported HTTP method: ${request.method}")
        }
        return builder.build()
    }

    /**
     * 异步门面：把 [execute] 包装为返回回包的 [Single]。
     * OkHttp 异常由 [execute]/[classifyError] 映射为回包，故这里无需 onErrorReturn。
     */
    fun executeAsync(request: HttpTlvCodec.Request): Single<HttpTlvCodec.Response> =
        Single.fromCallable { execute(request) }

    /**
     * Known types are checked first, then message keywords in order: "connection timeout" matches
     * "timeout" first and gives 1, "Connection reset" gives 2, and anything unmatched gives 255.
     */
    private fun classifyError(e: Exception): Int {
        return when (e) {
            is SocketTimeoutException, is TimeoutException -> 1
            is UnsupportedOperationException -> 3
            is UnknownHostException, is ConnectException, is SSLException -> 2
            else -> {
                val msg = e.message ?: ""
                when {
                    msg.contains("timeout", ignoreCase = true) -> 1
                    msg.contains("unknown host", ignoreCase = true) -> 2
                    msg.contains("network", ignoreCase = true) -> 2
                    msg.contains("connection", ignoreCase = true) -> 2
                    msg.contains("ssl", ignoreCase = true) -> 2
                    else -> 255
                }
            }
        }
    }
}
