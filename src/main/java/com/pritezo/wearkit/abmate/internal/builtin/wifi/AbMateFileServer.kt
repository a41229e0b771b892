package com.pritezo.wearkit.abmate.internal.builtin.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * The glasses' file server, reached over the Wi-Fi link: `GET <endpoint>/<kind>` lists the files
 * as a JSON array of {id, name, size, extra}, `GET <endpoint>/<kind>/<id>` sends one. Over Wi-Fi
 * Direct the requests go out on the P2P network.
 */
internal class AbMateFileServer(context: Context, isP2p: Boolean) {

    data class Entry(val id: Int, val name: String, val size: Long, val extra: String?)

    /** The server answered with an HTTP error [code]. */
    class HttpStatusException(val code: Int) : IOException("HTTP $code")

    /** A failed pull, one of the codes below; equal when the codes are. */
    data class PullError(val code: Int) : Exception("pull error $code")

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .apply { if (isP2p) p2pSocketFactory(context)?.let(::socketFactory) }
        .build()

    fun list(endpoint: String, kind: String): List<Entry> {
        val json = JSONArray(get("${endpoint.trimEnd('/')}/$kind").use { it.body!!.string() })
        return (0 until json.length()).map { i ->
            json.getJSONObject(i).let {
                Entry(it.getInt("id"), it.getString("name"), it.optLong("size", -1), it.optString("extra").ifEmpty { null })
            }
        }
    }

    /** Saves one file into [dir], telling the percent done as it comes; stops once [canceled]. */
    fun download(endpoint: String, kind: String, entry: Entry, dir: File, canceled: () -> Boolean, onProgress: (Int) -> Unit): File {
        val target = File(dir, entry.name.substringAfterLast('/').ifEmpty { "file_${entry.id}" })
        get("${endpoint.trimEnd('/')}/$kind/${entry.id}").use { response ->
            val body = response.body!!
            val total = body.contentLength().takeIf { it > 0 } ?: entry.size
            var done = 0L
            var reported = -1
            target.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (!canceled()) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else 0
                        if (percent != reported) onProgress(percent.also { reported = it })
                    }
                }
            }
        }
        return target
    }

    private fun get(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).get().build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw HttpStatusException(response.code)
        }
        return response
    }

    companion object {
        val BUSY = PullError(1)
        val INVALID_REQUEST = PullError(2)
        val UNSUPPORTED_METHOD = PullError(3)
        val UNAUTHORIZED = PullError(4)
        val NOT_FOUND = PullError(5)
        val INTERNAL_SERVER_ERROR = PullError(6)
        val IO_ERROR = PullError(7)
        val CONNECT_ERROR = PullError(8)

        /** The pull error that a failure of the server or the link stands for. */
        fun pullError(e: Throwable): PullError = when (e) {
            is PullError -> e
            is HttpStatusException -> when (e.code) {
                503 -> BUSY
                400 -> INVALID_REQUEST
                405 -> UNSUPPORTED_METHOD
                401, 403 -> UNAUTHORIZED
                404 -> NOT_FOUND
                else -> INTERNAL_SERVER_ERROR
            }
            is ConnectException, is UnknownHostException, is NoRouteToHostException -> CONNECT_ERROR
            else -> IO_ERROR
        }

        private fun p2pSocketFactory(context: Context) = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            cm.allNetworks.firstOrNull {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                    cm.getLinkProperties(it)?.interfaceName?.startsWith("p2p") == true
            }?.socketFactory
        }.getOrNull()
    }
}
