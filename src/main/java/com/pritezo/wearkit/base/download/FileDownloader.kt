package com.pritezo.wearkit.base.download

import com.pritezo.wearkit.base.toMD5
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Fetches files into [dir]: a file is written to a ".tmp" file first and renamed when complete.
 * Each download emits its progress (0-100) and ends with the file (progress 100).
 */
abstract class FileDownloader(val dir: File?) {

    /**
     * Opens the source at [url]; the size is -1 when unknown.
     */
    @Throws(IOException::class)
    protected abstract fun open(url: String): Pair<InputStream, Long>

    /** The name the file of [url] gets when none is given: its last path segment. */
    open fun getFileName(url: String): String {
        val path = url.substringBefore('?').substringBefore('#')
        return path.substringAfterLast('/').ifEmpty { path.hashCode().toString() }
    }

    /**
     * Downloads [url] as [fileName] (by default its name in the URL, plus [suffix]).
     * @param md5 the expected MD5 (hex) of the content, or null for no check.
     * @param overwrite download again even when the file is there; without it an existing file is
     * the result at once.
     */
    @JvmOverloads
    fun download(
        url: String,
        md5: String?,
        overwrite: Boolean,
        fileName: String? = null,
        suffix: String? = null,
    ): Observable<ProgressResult<File>> {
        return Observable.create { emitter ->
            val folder = dir ?: throw FileDownloadException(FileDownloadException.ERROR_IO, message = "No dir")
            if (!folder.exists() && !folder.mkdirs()) {
                throw FileDownloadException(FileDownloadException.ERROR_IO, message = "Cannot make $folder")
            }
            val name = (fileName ?: getFileName(url)) + (suffix ?: "")
            val file = File(folder, name)
            if (file.exists() && !overwrite && (md5 == null || matches(file, md5))) {
                emitter.onNext(ProgressResult(100, file))
                emitter.onComplete()
                return@create
            }
            val tmp = File(folder, "$name.tmp")
            try {
                val (input, length) = open(url)
                input.use { i ->
                    tmp.outputStream().use { o ->
                        val buffer = ByteArray(8192)
                        var total = 0L
                        var lastProgress = -1
                        while (!emitter.isDisposed) {
                            val n = i.read(buffer)
                            if (n < 0) break
                            o.write(buffer, 0, n)
                            total += n
                            if (length > 0) {
                                val progress = (total * 100 / length).toInt().coerceAtMost(99)
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    emitter.onNext(ProgressResult(progress))
                                }
                            }
                        }
                    }
                }
                if (emitter.isDisposed) {
                    tmp.delete()
                    return@create
                }
                if (md5 != null && !matches(tmp, md5)) {
                    tmp.delete()
                    throw FileDownloadException(FileDownloadException.ERROR_MD5)
                }
                file.delete()
                if (!tmp.renameTo(file)) throw FileDownloadException(FileDownloadException.ERROR_IO, message = "rename")
                emitter.onNext(ProgressResult(100, file))
                emitter.onComplete()
            } catch (e: FileDownloadException) {
                tmp.delete()
                emitter.tryOnError(e)
            } catch (e: IOException) {
                tmp.delete()
                emitter.tryOnError(FileDownloadException(FileDownloadException.ERROR_NETWORK, cause = e))
            }
        }
    }

    private fun matches(file: File, md5: String): Boolean {
        val digest = file.readBytes().toMD5() ?: return false
        val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return hex.equals(md5, ignoreCase = true)
    }

    private class HttpDownloader(dir: File?, timeoutMillis: Long) : FileDownloader(dir) {
        private val client = OkHttpClient.Builder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()

        override fun open(url: String): Pair<InputStream, Long> {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (!response.isSuccessful) {
                val code = response.code
                response.close()
                throw FileDownloadException(FileDownloadException.ERROR_HTTP, code)
            }
            val body = response.body ?: throw FileDownloadException(FileDownloadException.ERROR_HTTP, response.code)
            return body.byteStream() to body.contentLength()
        }
    }

    companion object {
        /** A downloader over HTTP(S) with [timeoutMillis] for the connection and each read. */
        @JvmStatic
        fun newInstance(dir: File?, timeoutMillis: Long): FileDownloader = HttpDownloader(dir, timeoutMillis)
    }
}
