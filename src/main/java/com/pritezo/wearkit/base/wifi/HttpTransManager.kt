package com.pritezo.wearkit.base.wifi

import android.content.Context
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches a file from the watch's HTTP server over the Wi-Fi link (hotspot, station or P2P),
 * on a thread of its own, handing on the bytes as they come.
 */
class HttpTransManager(@Suppress("unused") private val context: Context) {

    /**
     * GETs http://[host]:[port][path]. [onSpeed] gets the speed in KB/s after each chunk;
     * [onData] gets (chunk, progress 0..100, status, bytes so far, error): status 0 a chunk,
     * 1 finished (empty chunk), 2 failed (empty chunk, the error). [p2p] marks a P2P group link,
     * which the system routes like any other. Closing the result stops the transfer without a
     * final status.
     */
    fun tsGetFile(
        host: String,
        port: Int,
        path: String,
        onSpeed: (Float) -> Unit,
        onData: (ByteArray, Int, Int, Long, Throwable?) -> Unit,
        @Suppress("UNUSED_PARAMETER") p2p: Boolean = false,
    ): Closeable {
        val closed = AtomicBoolean(false)
        val connection = AtomicReference<HttpURLConnection?>(null)
        val worker = Thread({
            try {
                val url = URL("http", host, port, if (path.startsWith("/")) path else "/$path")
                val http = (url.openConnection() as HttpURLConnection).also { connection.set(it) }
                if (closed.get()) return@Thread
                http.connectTimeout = TIMEOUT_MS
                http.readTimeout = TIMEOUT_MS
                if (http.responseCode !in 200..299) {
                    throw IllegalStateException("http_${http.responseCode}")
                }
                val total = http.contentLengthLong
                val start = System.nanoTime()
                var read = 0L
                http.inputStream.use { input ->
                    val buffer = ByteArray(CHUNK)
                    while (!closed.get()) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        read += n
                        val seconds = (System.nanoTime() - start) / 1e9
                        if (seconds > 0) onSpeed((read / 1024.0 / seconds).toFloat())
                        val progress = if (total > 0) (read * 100 / total).toInt() else 0
                        onData(buffer.copyOf(n), progress, STATUS_DATA, read, null)
                    }
                }
                if (!closed.get()) onData(ByteArray(0), 100, STATUS_DONE, read, null)
            } catch (e: Exception) {
                if (!closed.get()) onData(ByteArray(0), 0, STATUS_FAILED, 0, e)
            } finally {
                connection.get()?.disconnect()
            }
        }, "HttpTransManager")
        worker.start()
        return Closeable {
            closed.set(true)
            connection.get()?.disconnect()
            worker.interrupt()
        }
    }

    companion object {
        const val STATUS_DATA = 0
        const val STATUS_DONE = 1
        const val STATUS_FAILED = 2
        private const val CHUNK = 16 * 1024
        private const val TIMEOUT_MS = 15_000
    }
}
