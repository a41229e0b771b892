/*
 * Produces a dial preview image as a file in the app cache. It asks the AI service for an image
 * using a style taken from DialImageStylePool, then turns the returned URL or local path into a
 * new, uniquely named cache file. Resolving that file is blocking I/O, so it runs on the IO
 * scheduler, and the whole chain times out after 90 seconds. Before writing each file, it deletes
 * previews older than ten minutes, so only recent ones remain.
 */
package com.pritezo.aibuds.ai

import android.content.Context
import com.pritezo.aibuds.compat.AiKitManager
import com.pritezo.aikit.AiKit
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import timber.log.Timber

class AiKitDialImageGenerator(
    private val context: Context,
    private val aiKitManager: AiKitManager
) : DialImageGenerator {

    override fun generate(text: String, width: Int, height: Int): Single<File> {
        // When the manager has no AI kit instance, this returns an error right away and never
        // calls the service.
        val aiKit = aiKitManager.aiKit ?: return Single.error(
            IllegalStateException("AI service is not ready")
        )
        val style = DialImageStylePool.pick()
        Timber.tag(TAG).i("dial image style=%s", style)
        // The service is asked for a raw URL or path; observeOn moves the file or network work
        // that follows off the emitting thread. The timeout also covers the service call, and when
        // it expires the subscriber gets a TimeoutException.
        return aiKit.text.generateImage(text, width, height, style)
            .observeOn(Schedulers.io())
            .map { raw -> resolveToCacheFile(raw) }
            .timeout(GENERATE_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.io())
    }

    private fun resolveToCacheFile(urlOrPath: String): File {
        // Only http and https prefixes count as remote; any other string is treated as a file
        // path.
        return if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {
            downloadToCache(urlOrPath)
        } else {
            copyLocalToCache(urlOrPath)
        }
    }

    private fun copyLocalToCache(path: String): File {
        cleanupStaleFiles()
        val source = File(path)
        // A missing path, a non-regular file or a zero-length file is rejected, so an empty
        // preview is never produced.
        if (!source.isFile || source.length() <= 0L) {
            throw IOException("local image not found: $path")
        }
        // The source's extension is kept, so "dial.png" gives ".png", while a name without an
        // extension gets ".img".
        val ext = source.extension.ifEmpty { "img" }
        val dest = File(context.cacheDir, "ai_dial_preview_${UUID.randomUUID()}.$ext")
        try {
            source.copyTo(dest, overwrite = true)
        } catch (e: Exception) {
            // A partly copied file is deleted before the error is rethrown.
            dest.delete()
            throw e
        }
        return dest
    }

    private fun downloadToCache(url: String): File {
        cleanupStaleFiles()
        // Downloads always get a .jpg name, whatever the server's format.
        val dest = File(context.cacheDir, "ai_dial_preview_${UUID.randomUUID()}.jpg")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = DOWNLOAD_TIMEOUT_MILLIS
            connection.readTimeout = DOWNLOAD_TIMEOUT_MILLIS
            // Reading responseCode sends the request; any code outside 2xx, such as 404, becomes
            // IOException("HTTP 404") before the body is read.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code")
            }
            connection.inputStream.use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // A 2xx response with an empty body also counts as a failure.
            if (dest.length() <= 0L) {
                throw IOException("downloaded file is empty")
            }
            return dest
        } catch (e: Exception) {
            // Every failure deletes the target, so only complete downloads remain in the cache.
            dest.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    private fun cleanupStaleFiles() {
        val now = System.currentTimeMillis()
        // If the cache directory cannot be listed, listFiles returns null and the ?. chain skips
        // cleanup.
        context.cacheDir.listFiles { f ->
            f.name.startsWith("ai_dial_preview_")
        }?.filter { it.lastModified() < now - STALE_FILE_MILLIS }
            ?.forEach { it.delete() }
    }

    companion object {
        private const val TAG = "DialImageGenerator"
        private const val GENERATE_TIMEOUT_SECONDS = 90L
        /**
         * The connect and read limits are applied separately, 30 seconds each.
         */
        private const val DOWNLOAD_TIMEOUT_MILLIS = 30_000
        private val STALE_FILE_MILLIS = TimeUnit.MINUTES.toMillis(10)
    }
}
