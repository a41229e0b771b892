/*
 * Downloads a file over a Wi-Fi network whose interface name starts with "p2p". downloadFile
 * builds a GET request, obtains an OkHttpClient bound to that network from getP2PClient and
 * enqueues the call. The OkHttp callback thread streams the body to disk through writeToFile,
 * passing throttled progress to onProgress and then reporting the outcome through onResult. The
 * returned Call lets the caller cancel; null means no request was started.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

class HttpTransManagerV2(private val context: Context) {

    companion object {
        private const val TAG = "HttpTransManagerV2"
    }

    /**
     * Cached client together with the network it was built for; getP2PClient reuses it only while
     * both match.
     */
    private var client: OkHttpClient? = null
    private var clientNetwork: Network? = null

    /**
     * Synchronized so concurrent callers share one client. The network is looked up on every call;
     * the cached client is returned while it is bound to the same network.
     */
    @Throws(IOException::class)
    @Synchronized
    private fun getP2PClient(): OkHttpClient {

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Takes the first network with Wi-Fi transport and a "p2p" interface; with none, the
        // IOException reaches the caller through onResult.
        val p2pNetwork = cm.allNetworks.firstOrNull {
            val caps = cm.getNetworkCapabilities(it)
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            (cm.getLinkProperties(it)?.interfaceName?.startsWith("p2p") == true)
        } ?: throw IOException("=== 未连接到 P2P 网络 === ")

        // A reconnect yields a different Network object, so a new client is built then.
        if (client != null && clientNetwork == p2pNetwork) return client!!

        Timber.tag(TAG).i("=== 绑定 OkHttp 到网络: $p2pNetwork ===")

        // The network's socket factory routes connections through the p2p link rather than the
        // default network; connects time out after 20 s, reads after 60 s.
        client = OkHttpClient.Builder()
            .socketFactory(p2pNetwork.socketFactory)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
        clientNetwork = p2pNetwork

        return client!!
    }

    fun downloadFile(
        url: String,
        savePath: String,
        onProgress: (progress: Int, speed: Long) -> Unit,
        onResult: (success: Boolean, error: Throwable?) -> Unit
    ): Call? {
        val request = Request.Builder()
            .url(url)
            .header("Connection", "close")
            .header("User-Agent", "TSClient/1.0")
            .get()
            .build()

        // Client lookup failures are reported synchronously on the caller's thread and null is
        // returned.
        val call = try {
            getP2PClient().newCall(request)
        } catch (e: Exception) {
            onResult(false, e); return null
        }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failure after cancelling through the returned Call is reported as
                // IOException("Canceled") instead of the original error.
                onResult(false, if (call.isCanceled()) IOException("Canceled") else e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response and body on every path, including early returns.
                response.use { resp ->
                    if (!resp.isSuccessful) { onResult(false, IOException("HTTP Error: ${resp.code}")); return }
                    val body = resp.body ?: run { onResult(false, IOException("Empty Body")); return }
                    // -1 when the length is unknown, in which case writeToFile reports progress 0
                    // until the end.
                    val totalLen = body.contentLength()
                    try {
                        // 直接写入完整文件路径
                        writeToFile(body.byteStream(), File(savePath), totalLen, onProgress)
                        onResult(true, null)
                    } catch (e: Exception) { onResult(false, e) }
                }
            }
        })
        return call
    }

    private fun writeToFile(input: InputStream, file: File, totalLength: Long, onProgress: (progress: Int, speed: Long) -> Unit) {
        val buffer = ByteArray(8192)
        var bytesReadCurrent: Long = 0
        var bytesReadTotal: Long = 0
        var timeStart = System.currentTimeMillis()

        // FileOutputStream overwrites any existing file at this path.
        FileOutputStream(file).use { outputStream ->
            while (true) {
                val size = input.read(buffer)
                if (size == -1) break
                outputStream.write(buffer, 0, size)
                bytesReadTotal += size
                bytesReadCurrent += size
                val now = System.currentTimeMillis()
                val elapsed = now - timeStart
                // Reports at most every 500 ms: 300,000 bytes in 600 ms gives speed 500,000
                // bytes/s; 250 of 1,000 total bytes gives progress 25.
                if (elapsed >= 500) {
                    val speed = (bytesReadCurrent * 1000) / elapsed
                    val prog = if (totalLength > 0) (bytesReadTotal * 100 / totalLength).toInt() else 0
                    onProgress(prog, speed)
                    bytesReadCurrent = 0
                    timeStart = now
                }
            }
            // Sent after the stream ends whatever the length, even when no interim report fired;
            // speed 0 marks completion.
            onProgress(100, 0)
        }
    }
}
