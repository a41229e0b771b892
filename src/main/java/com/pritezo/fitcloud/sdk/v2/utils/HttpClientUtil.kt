/*
 * Sends JSON POST requests off the caller's thread and reports the result through an
 * OnRequestCallBack. post only queues the work on a shared thread pool. sendPost opens the
 * connection, writes the body as UTF-8, and reads the success or error stream into one string. It
 * then calls onSuccess for a 2xx status and onError otherwise, so callbacks run on a pool worker
 * thread, not on the thread that called post.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import timber.log.Timber

object HttpClientUtil {

    private const val TAG = "HttpClientUtil"

    /**
     * A cached pool reuses idle threads and creates new ones on demand, so concurrent posts run in
     * parallel with no ordering between them.
     */
    private val executor = Executors.newCachedThreadPool()

    fun post(url: String, body: String, callback: OnRequestCallBack) {
        executor.execute {
            sendPost(url, callback, body)
        }
    }

    private fun sendPost(url: String, callback: OnRequestCallBack, body: String) {
        var conn: HttpURLConnection? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // Connecting and reading may each take up to ten seconds before the resulting
            // exception ends the request through the catch block.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // Only a fully configured connection is disconnected afterwards
            conn = connection

            // Closing the writer through use also closes the request stream, which finishes
            // sending the body before responseCode is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }

            val code = connection.responseCode
            // Non-2xx responses carry their body on errorStream, which can be null; in that case
            // the response text is empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = if (stream == null) "" else BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { br ->
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                sb.toString()
            }

            if (code in 200..299) {
                callback.onSuccess(responseText)
            } else {
                Timber.tag(TAG).w("HTTP error code=$code, response=$responseText")
                callback.onError("http error: $code, $responseText")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w("post error=$e")
            // The exception message can be null, so toString supplies a fallback description.
            callback.onError(e.message ?: e.toString())
        } finally {
            conn?.disconnect()
        }
    }
}
