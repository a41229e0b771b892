/*
 * Downloads a list of device files over HTTP into a local directory and reports the work as an
 * Observable of transfer events. Each subscription starts its own thread, which does the steps in
 * order: it resolves each device path against the base address, picks a local name and calls
 * downloadFile one file at a time. downloadFile turns the callback-based
 * HttpTransManager.tsGetFile into a blocking wait on a monitor object. Cancellation is shared
 * through an AtomicBoolean that the subscription's disposable sets, and both the file loop and the
 * download callback check it. Events go through a serialized emitter because the worker and the
 * download callback both emit.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import android.content.Context
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiBleRetriever
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.wearkit.base.wifi.HttpTransManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

internal class FcWifiFilePuller(
    private val context: Context,
    private val isP2pConnection: Boolean,
) {

    /**
     * For each chunk this emits OnFileProgress, and for each file OnFileCompleted, both with a
     * 1-based index and the total, so the second of three files reports 2 of 3. At the end it
     * emits OnAllCompleted with the device and local paths in matching order.
     */
    fun pull(
        fileAddress: String,
        files: List<FcFileInfo>,
        saveDir: File,
    ): Observable<FcFileTransferEvent> {
        return Observable.create<FcFileTransferEvent> { emitter ->
            val serializedEmitter = emitter.serialize()
            val canceled = AtomicBoolean(false)
            val worker = Thread {
                try {
                    // An empty list completes at once with empty path lists and does no network or
                    // directory work.
                    if (files.isEmpty()) {
                        if (!canceled.get() && !serializedEmitter.isDisposed) {
                            serializedEmitter.onNext(FcFileTransferEvent.OnAllCompleted(emptyList(), emptyList()))
                            serializedEmitter.onComplete()
                        }
                        return@Thread
                    }

                    val trimmedFileAddress = fileAddress.trim()
                    val normalizedAddress = WifiBleRetriever.normalizeAddress(trimmedFileAddress)
                    // A malformed address makes URI throw here, and the catch below turns that
                    // into an error event.
                    val baseUri = URI(normalizedAddress)
                    val devicePaths = ArrayList<String>()
                    val localPaths = ArrayList<String>()
                    // The result of mkdirs is ignored, so if the directory is missing the
                    // FileOutputStream fails and that error is the one reported.
                    saveDir.mkdirs()

                    for (index in files.indices) {
                        // This is checked before each file, so disposal stops the loop between
                        // files, while a partly written file is cleaned up inside downloadFile.
                        if (canceled.get() || serializedEmitter.isDisposed) {
                            return@Thread
                        }

                        val fileInfo = files[index]
                        val fileUri = resolveFileUri(baseUri, fileInfo.path)
                        // The index prefix keeps names apart when device files share a base name:
                        // index 0 named "a.txt" becomes "0_a.txt".
                        val localFile = uniqueFile(saveDir, "${index}_${localFileName(fileInfo.name, index)}")
                        downloadFile(fileUri, localFile, canceled) { progress, speed ->
                            if (!serializedEmitter.isDisposed) {
                                serializedEmitter.onNext(FcFileTransferEvent.OnFileProgress(index + 1, files.size, progress, speed))
                            }
                        }

                        // Paths are recorded only after downloadFile returns normally, so both
                        // lists hold only finished files.
                        devicePaths.add(fileInfo.path)
                        localPaths.add(localFile.path)
                        if (!serializedEmitter.isDisposed) {
                            serializedEmitter.onNext(FcFileTransferEvent.OnFileCompleted(index + 1, files.size, fileInfo.path, localFile.path))
                        }
                    }

                    if (!canceled.get() && !serializedEmitter.isDisposed) {
                        serializedEmitter.onNext(FcFileTransferEvent.OnAllCompleted(devicePaths, localPaths))
                        serializedEmitter.onComplete()
                    }
                } catch (error: Throwable) {
                    // Errors raised after disposal, such as download_canceled or an interruption,
                    // are dropped because the subscriber is gone.
                    if (!canceled.get()) {
                        serializedEmitter.tryOnError(error)
                    }
                }
            }
            worker.start()
            // Disposing sets the flag and interrupts the worker, and the interrupt makes the wait
            // in downloadFile throw InterruptedException.
            serializedEmitter.setDisposable(Disposable.fromAction {
                canceled.set(true)
                worker.interrupt()
            })
        }
    }

    /**
     * Blocks until the callback reports finished, failed or canceled. On any failure it closes the
     * client and the stream, deletes the partial file and rethrows.
     */
    private fun downloadFile(
        uri: URI,
        destFile: File,
        canceled: AtomicBoolean,
        onProgress: ((Int, Double) -> Unit)? = null,
    ) {
        if (uri.scheme != "http") {
            throw IllegalStateException("unsupported_scheme_${uri.scheme}")
        }
        val host = uri.host ?: throw IllegalStateException("missing_host")
        val port = if (uri.port > 0) uri.port else 80
        val path = buildRequestPath(uri)
        val httpManager = HttpTransManager(context)
        // This monitor guards complete, error and the stream between the callback and the waiting
        // thread.
        val completeLatch = Object()
        var complete = false
        var speedKBps = 0.0
        var error: Throwable? = null
        val fos = FileOutputStream(destFile)

        var clientId: Closeable? = null

        try {
            clientId = httpManager.tsGetFile(
                host,
                port,
                path,
                { speedKBps = it.toDouble() },
                { buffer: ByteArray, progress: Int, status: Int, _: Long, cause: Throwable? ->
                    if (canceled.get()) {
                        synchronized(completeLatch) {
                            complete = true
                            completeLatch.notifyAll()
                        }
                        return@tsGetFile
                    }
                    // status: 0 = data chunk, 1 = finished, 2 = failed
                    when (status) {
                        0 -> {
                            var written = true
                            // An empty chunk is not written but still counts as written, so its
                            // progress is reported.
                            if (buffer.isNotEmpty()) {
                                synchronized(completeLatch) {
                                    try {
                                        fos.write(buffer)
                                    } catch (writeError: Throwable) {
                                        error = writeError
                                        complete = true
                                        completeLatch.notifyAll()
                                        written = false
                                    }
                                }
                            }
                            if (written) {
                                onProgress?.invoke(progress, speedKBps)
                            }
                        }
                        1 -> synchronized(completeLatch) {
                            complete = true
                            completeLatch.notifyAll()
                        }
                        2 -> synchronized(completeLatch) {
                            // A failed status without a cause gets a generic download_failed
                            // error.
                            error = cause ?: IllegalStateException("download_failed")
                            complete = true
                            completeLatch.notifyAll()
                        }
                    }
                },
                p2p = isP2pConnection,
            )

            synchronized(completeLatch) {
                // Waiting in one-second slices means a cancel flag set without a notify is still
                // seen within about a second.
                while (!complete && error == null && !canceled.get()) {
                    completeLatch.wait(1000)
                }
            }
            // Cancellation is checked before the error, so a canceled download always throws
            // download_canceled and the catch deletes the partial file.
            if (canceled.get()) {
                throw IllegalStateException("download_canceled")
            }
            val failure = synchronized(completeLatch) { error }
            failure?.let { throw it }

            try {
                clientId?.close()
            } catch (e: Throwable) {
            }
            // The stream is closed under the monitor so the close cannot overlap a chunk write
            // from the callback.
            synchronized(completeLatch) {
                try {
                    fos.close()
                } catch (e: Throwable) {
                }
            }
        } catch (e: Throwable) {
            try {
                clientId?.close()
            } catch (closeError: Throwable) {
            }
            synchronized(completeLatch) {
                try {
                    fos.close()
                } catch (closeError: Throwable) {
                }
            }
            destFile.delete()
            throw e
        }
    }

    private fun buildRequestPath(uri: URI): String {
        val rawPath = if (uri.rawPath.isNullOrEmpty()) "/" else uri.rawPath
        return if (uri.rawQuery.isNullOrEmpty()) rawPath else "$rawPath?${uri.rawQuery}"
    }

    private fun localFileName(name: String, index: Int): String {
        // Keeps only the part after the last '/' or '\', so "dir\log.txt" becomes "log.txt".
        // Empty, "." or ".." names are replaced with file_<index>.bin.
        val baseName = name.substringAfterLast('/').substringAfterLast('\\')
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") "file_$index.bin" else baseName
    }

    private fun uniqueFile(saveDir: File, fileName: String): File {
        val destFile = File(saveDir, fileName)
        if (!destFile.exists()) return destFile

        // "0_a.txt" becomes "0_a_<millis>.txt", and a name without a dot only gets the suffix. The
        // new name is not checked for existence again.
        val baseName = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', "")
        val timestamp = System.currentTimeMillis()
        val newFileName = if (extension.isEmpty()) {
            "${baseName}_$timestamp"
        } else {
            "${baseName}_$timestamp.$extension"
        }
        return File(saveDir, newFileName)
    }

    companion object {
        internal fun resolveFileUri(baseUri: URI, devicePath: String): URI {
            // Dropping empty, "." and ".." segments keeps the path from climbing above the base.
            // Each segment is URL-encoded with '+' turned into %20, so "/logs/my file.txt" becomes
            // "logs/my%20file.txt".
            val segments = devicePath.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
            val encodedPath = segments.joinToString("/") { segment ->
                URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
            }
            // Resolution is relative, so the last segment of the base path is replaced unless that
            // path ends with '/'.
            return baseUri.resolve(encodedPath)
        }
    }
}
