/*
 * Runs HTTP requests described by plain data classes through OkHttp and reports failures as
 * HttpResponse values instead of thrown exceptions. performRequest turns the request into an
 * OkHttp Request with buildRequest and executes it synchronously on the calling thread. A server
 * reply goes through fromResponse and any thrown Exception goes through fromException, so both
 * produce the same result type. errorCode tells them apart: 0 means a reply arrived, while
 * non-zero codes carry no status, headers or body. executeAsync only defers that same blocking
 * call into a Single.
 */
package com.pritezo.wearkit.prototb.internal.builtin.network

import io.reactivex.rxjava3.core.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.http.conn.ConnectTimeoutException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

object OkHttpExecutor {

    data class HttpRequest(
        val id: Long,
        val url: String,
        val method: String,
        val timeout: Long,
        val headers: Map<String, String>,
        val body: Payload? = null
    ) {
        /**
         * The body is printed through Payload's default toString, so logs show an object reference
         * rather than the bytes.
         */
        override fun toString(): String =
            "Request(id=$id, url=$url, method=$method, timeout=$timeout, headers=$headers, body=$body)"
    }

    /**
     * A slice of an array: only length bytes starting at offset are sent, so the array may be
     * larger than the body.
     */
    class Payload(val bytes: ByteArray, val offset: Int, val length: Int)

    /**
     * When errorCode is non-zero, statusCode is 0, headers are empty and body is null, as built by
     * fromException.
     */
    class HttpResponse(
        val requestId: Long,
        val errorCode: Int,
        val statusCode: Int,
        val headers: Map<String, String>,
        val body: ByteArray? = null
    )

    fun performRequest(request: HttpRequest): HttpResponse {
        return try {
            // A new client is built for every call, and callTimeout bounds the whole call in
            // milliseconds; OkHttp treats 0 as no timeout.
            val client = OkHttpClient.Builder()
                .callTimeout(request.timeout, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val okResponse = client.newCall(buildRequest(request)).execute()
            fromResponse(request.id, okResponse)
        } catch (e: Exception) {
            // Failures thrown by buildRequest land here too, so an unsupported method becomes
            // errorCode 3.
            fromException(request.id, e)
        }
    }

    fun fromException(requestId: Long, exception: Exception): HttpResponse {
        val errorCode = when (exception) {
            is SocketTimeoutException,
            is ConnectTimeoutException,
            is TimeoutException -> 1 // timeout

            is UnknownHostException,
            is ConnectException,
            is SSLException -> 2 // network error

            is UnsupportedOperationException -> 3 // unsupported request

            else -> {
                // Unlisted exception types are sorted by message text, and a null message matches
                // nothing and yields 255. Timeout is tested first, so "network timeout" gives 1,
                // while "Connection reset" gives 2.
                val message = exception.message ?: ""
                if (message.contains("timeout", ignoreCase = true)) {
                    1
                } else if (message.contains("unknown host", ignoreCase = true) ||
                    message.contains("network", ignoreCase = true) ||
                    message.contains("connection", ignoreCase = true) ||
                    message.contains("ssl", ignoreCase = true)
                ) {
                    2
                } else {
                    255 // unknown error
                }
            }
        }

        return HttpResponse(requestId, errorCode, 0, emptyMap(), null)
    }

    /**
     * bytes() reads the whole body into memory and closes it; a null body stays null.
     */
    fun fromResponse(requestId: Long, response: Response): HttpResponse {
        // Duplicate header names collapse: the map keeps the first position but the last value, so
        // two Set-Cookie headers leave only the second.
        val headers = LinkedHashMap<String, String>()
        for ((key, value) in response.headers) {
            headers[key] = value
        }
        // Error code 0 means the request completed
        return HttpResponse(requestId, 0, response.code, headers, response.body?.bytes())
    }

    fun buildRequest(request: HttpRequest): Request {
        val builder = Request.Builder().url(request.url)
        for ((key, value) in request.headers) {
            builder.addHeader(key, value)
        }

        // Uppercasing with Locale.ROOT lets "post" or "Post" match whatever the device locale is.
        val method = request.method.uppercase(Locale.ROOT)
        return when (method) {
            "GET" -> builder.get().build()
            "HEAD" -> builder.head().build()
            "DELETE" -> builder.delete().build()
            "POST", "PUT", "PATCH" -> {
                // The lookup needs the exact key "Content-Type", so a "content-type" header falls
                // back to application/octet-stream; a malformed value makes toMediaType throw.
                val contentType = request.headers["Content-Type"] ?: "application/octet-stream"
                val payload = request.body
                // Without a payload an empty body is still sent, because OkHttp requires a body
                // for these methods.
                val body = payload?.let {
                    // An offset or length outside the array throws, and performRequest reports it
                    // through fromException.
                    it.bytes.toRequestBody(contentType.toMediaType(), it.offset, it.length)
                } ?: ByteArray(0).toRequestBody(contentType.toMediaType())

                // Only POST, PUT and PATCH reach this point, so else means PATCH.
                when (method) {
                    "POST" -> builder.post(body).build()
                    "PUT" -> builder.put(body).build()
                    else -> builder.patch(body).build()
                }
            }

            else -> throw UnsupportedOperationException("Unsupported HTTP method: ${request.method}")
        }
    }

    fun executeAsync(request: HttpRequest): Single<HttpResponse> {
        // Nothing runs until subscription, and the request blocks whichever thread subscribes.
        // Failures arrive as errorCode values, not as onError, except for Throwables that are not
        // Exceptions.
        return Single.fromCallable {
            performRequest(request)
        }
    }
}
