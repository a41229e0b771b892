/*
 * Builds and sends blocking OkHttp POST requests against one shared host and client. configure
 * swaps the host and client together. newRequest snapshots them, resolves the URL and hands a
 * RequestBuilder to the caller's lambda, which sets query parameters, headers, body and client
 * tweaks before execute sends the request.
 */
package com.daltenix.eyeEar.net

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object ApiClient {

    /**
     * Keeps host and client in one immutable value, so a reader never pairs the host from one
     * configure call with the client from another.
     */
    private data class ClientConfig(
        val host: String,
        val client: OkHttpClient
    )

    /**
     * Volatile so that a configure call on one thread is seen by newRequest on others. Until
     * configure runs, the host is empty, so a path starting with a slash fails to parse.
     */
    @Volatile
    private var config: ClientConfig = ClientConfig("",
        OkHttpClient()
    )

    /**
     * Starts from a fresh builder rather than the current client, so settings from an earlier
     * configure call are not kept. RequestBuilders created before this call keep the old client.
     */
    fun configure(host: String, configure: OkHttpClient.Builder.() -> Unit) {
        val builder = OkHttpClient.Builder()
        configure(builder)
        config = ClientConfig(host, builder.build())
    }

    fun newRequest(
        url: String,
        configure: RequestBuilder.() -> Unit
    ): RequestBuilder {
        val current = config
        val fullUrl = if (url.startsWith("/")) current.host + url else url
        val builder = RequestBuilder(fullUrl, current.client)
        configure(builder)
        return builder
    }

    /** A POST request; the same as newRequest, which always posts. */
    fun post(url: String, configure: RequestBuilder.() -> Unit): RequestBuilder = newRequest(url, configure)

    class RequestBuilder(
        url: String,
        private var client: OkHttpClient,
    ) {
        // Parses eagerly: toHttpUrl throws IllegalArgumentException here for anything that is not
        // an absolute http or https URL.
        private val urlBuilder: HttpUrl.Builder = url.toHttpUrl().newBuilder()
        private val requestBuilder: Request.Builder = Request.Builder()
        /**
         * Defaults to an empty body because execute always sends a POST.
         */
        var body: RequestBody = ByteArray(0).toRequestBody()

        // A null value is skipped rather than sent as an empty parameter.
        fun addQueryParam(name: String, value: String?) {
            if (value != null) urlBuilder.addQueryParameter(name, value)
        }

        fun setHeader(name: String, value: String) {
            requestBuilder.header(name, value)
        }

        fun addHeader(name: String, value: String) {
            requestBuilder.addHeader(name, value)
        }

        // Null data still sends a body: an empty one marked as JSON.
        fun setJsonBody(data: String?) {
            body = (data ?: "").toRequestBody("application/json; charset=utf-8".toMediaType())
        }

        /** A raw body without a media type of its own: the content-type header, if set, names it. */
        fun setBody(raw: String) {
            body = raw.toRequestBody()
        }

        fun setClient(configure: OkHttpClient.Builder.() -> Unit) = configureClient(configure)

        // newBuilder shares the original's connection pool and dispatcher, and the rebuilt client
        // serves only this RequestBuilder.
        fun configureClient(configure: OkHttpClient.Builder.() -> Unit) {
            val builder = client.newBuilder()
            configure(builder)
            client = builder.build()
        }

        // Blocks the calling thread. The URL is built here, so query parameters added after
        // newRequest still apply. The caller must close the returned Response.
        @Throws(IOException::class)
        fun execute(): Response {
            return client.newCall(
                requestBuilder
                    .url(urlBuilder.build())
                    .post(body)
                    .build()
            ).execute()
        }
    }
}
