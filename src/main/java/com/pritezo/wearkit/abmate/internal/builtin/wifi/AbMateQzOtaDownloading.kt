/*
 * Serves a firmware file from a local NanoHTTPD server, sends the device its URL through
 * startOtaInternal, and turns the device's camera OTA state into an Observable of progress
 * percentages. execute starts the server on the first free port from 8080 to 8100, subscribes to
 * cameraOtaState, and then asks the device to start. A fully read HTTP body and a state-1 progress
 * of 100 both lead into markDownloadFinished, which fires the caller's callback at most once.
 * Disposing the Observable disposes both subscriptions and stops the server.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import fi.iki.elonen.NanoHTTPD
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AbMate 的 QzOta 下载实现。
 *
 * 用 NanoHTTPD 起 HTTP server 把固件文件以 octet-stream 流式发出，
 * 通过 [ABMateManager.startOtaInternal] 把下载 URL 通知给设备；设备负责 HTTP 下载。
 *
 * 进度源：订阅 [com.galvozo.devicemanager.models.CameraOtaStateMode]，state 为 1 时取其 progress。
 */
internal class AbMateQzOtaDownloading(
    val abMate: ABMateManager,
) {

    /**
     * 供设备下载固件的本地 HTTP 服务。
     */
    private class FirmwareHttpServer(
        host: String,
        port: Int,
        private val file: File,
        private val onFullySent: () -> Unit,
    ) : NanoHTTPD(host, port) {
        /**
         * Only GET is served. Each GET opens a fresh counting stream over the whole file, so a
         * repeated request restarts from byte zero with its own counter.
         */
        override fun serve(session: IHTTPSession): Response {
            Timber.tag(TAG).i("HTTP request: %s %s from %s", session.method, session.uri, session.remoteIpAddress)
            Timber.tag(TAG).i("Headers: %s", session.headers)
            return when (session.method) {
                Method.GET -> {
                    val fileSize = file.length()
                    Timber.tag(TAG).i("Serving file: %s, size: %d", file.name, fileSize)
                    val inputStream = CountingInputStream(FileInputStream(file), fileSize, onFullySent)
                    // The declared length equals file.length(), so the counting stream reaches its
                    // total exactly when the body has been read to the end.
                    newFixedLengthResponse(
                        Response.Status.OK,
                        "application/octet-stream",
                        inputStream,
                        fileSize,
                    )
                }

                else -> {
                    Timber.tag(TAG).w("Rejected method: %s", session.method)
                    newFixedLengthResponse(
                        Response.Status.METHOD_NOT_ALLOWED,
                        "text/plain",
                        "Method Not Allowed",
                    )
                }
            }
        }
    }

    /**
     * Wraps the file stream to count the bytes handed to the HTTP response and to invoke
     * onFullySent once that count reaches total.
     */
    class CountingInputStream(
        input: InputStream,
        private val total: Long,
        private val onFullySent: () -> Unit,
    ) : FilterInputStream(input) {
        private var sent = 0L
        private val notified = AtomicBoolean(false)

        override fun read(): Int {
            val b = super.read()
            // The end-of-stream value -1 is not counted.
            if (b >= 0) onRead(1)
            return b
        }

        override fun read(b: ByteArray): Int = read(b, 0, b.size)

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val count = super.read(b, off, len)
            // Only positive counts are added, so end of stream (-1) and zero-length reads leave
            // sent unchanged.
            if (count > 0) onRead(count.toLong())
            return count
        }

        override fun skip(n: Long): Long {
            val skipped = super.skip(n)
            // Skipped bytes count as sent; for example, skipping all 10 bytes of a 10-byte file
            // triggers the notification without any read.
            if (skipped > 0) onRead(skipped)
            return skipped
        }

        private fun onRead(n: Long) {
            sent += n
            Timber.tag(TAG).i("onRead: %d (%d)", sent, total)
            // With total 1000, reads of 600 and then 400 bring sent to 1000 and call
            // markFullySent.
            if (sent >= total) markFullySent()
        }

        private fun markFullySent() {
            // compareAndSet lets onFullySent run at most once per stream, even if reads continue
            // past total.
            if (!notified.compareAndSet(false, true)) return
            onFullySent()
        }
    }

    /**
     * @param ownerIp  本地 HTTP server 绑定并写入下载 URL 的 IP。
     * @param file     待 OTA 的固件文件。
     * @param onDownloadFinished 设备已拿到完整固件流且传输完成后回调。
     */
    fun execute(
        ownerIp: String,
        file: File,
        onDownloadFinished: () -> Unit,
    ): Observable<Int> = Observable.create { emitter ->
        val serialEmitter = emitter.serialize()
        val repo = abMate.repository
        // length() is 0 both for an empty file and for a missing one, so either case fails at once
        // with code 3, before any server starts.
        if (file.length() <= 0L) {
            serialEmitter.tryOnError(WKFileTransferException(3))
            return@create
        }

        // This flag is shared by the HTTP path and the progress path, so onDownloadFinished fires
        // once, whichever path finishes first.
        val downloadFinished = AtomicBoolean(false)
        // If no port in the range can be bound, the last IOException becomes the cause of the
        // error.
        val server = try {
            startHttpServer(ownerIp, file) {
                markDownloadFinished(serialEmitter, downloadFinished, onDownloadFinished, "http body fully sent")
            }
        } catch (e: Exception) {
            serialEmitter.tryOnError(WKFileTransferException(3, cause = e))
            return@create
        }
        // listeningPort is the port actually bound, for example 8081 when 8080 was busy.
        val url = "http://$ownerIp:${server.listeningPort}/firmware.swu"
        Timber.tag(TAG).i("HTTP server started at %s", url)

        val disposable = CompositeDisposable()

        // Subscribing before the start request means progress updates are already being observed
        // when the device begins.
        disposable.add(
            repo.cameraOtaState.subscribe { cameraOtaInfo ->
                if (serialEmitter.isDisposed || cameraOtaInfo.state != 1) return@subscribe
                if (cameraOtaInfo.progress >= 100) {
                    // Progress 100 marks the download finished before the 100 itself is emitted
                    // below.
                    markDownloadFinished(serialEmitter, downloadFinished, onDownloadFinished, "STATE_DOWNLOADING 100")
                }
                // Values are clamped to the range 0 to 100; for example, 105 is emitted as 100 and
                // -3 as 0.
                serialEmitter.onNext(cameraOtaInfo.progress.coerceIn(0, 100))
            },
        )

        disposable.add(
            abMate.startOtaInternal(url).subscribe(
                {
                    // Success here only means the device accepted the URL; the progress and HTTP
                    // paths report the actual transfer.
                    Timber.tag(TAG).i("startOta accepted, waiting for progress")
                },
                { throwable ->
                    serialEmitter.tryOnError(throwable)
                },
            ),
        )

        // Runs on disposal or on error, tearing down both subscriptions and the server; failures
        // from stop are ignored.
        serialEmitter.setCancellable {
            disposable.dispose()
            try {
                server.stop()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 设备完整拿到文件后保持连接，仅回调一次 onDownloadFinished。
     */
    private fun markDownloadFinished(
        emitter: ObservableEmitter<Int>,
        downloadFinished: AtomicBoolean,
        onDownloadFinished: () -> Unit,
        reason: String,
    ) {
        // Blocks a call after disposal and a second trigger from the other path.
        if (emitter.isDisposed || !downloadFinished.compareAndSet(false, true)) return
        Timber.tag(TAG).i("download finished (keep connection): %s", reason)
        onDownloadFinished()
    }

    private fun startHttpServer(
        host: String,
        file: File,
        onFullySent: () -> Unit,
    ): FirmwareHttpServer {
        // Tries ports 8080 to 8100 in order. start uses a 5000 ms socket read timeout and a
        // non-daemon thread, and it throws IOException when the port cannot be bound.
        for (port in PORT_RANGE_START..PORT_RANGE_END) {
            try {
                return FirmwareHttpServer(host, port, file, onFullySent).also { it.start(5000, false) }
            } catch (e: IOException) {
                // On the last port the bind error is rethrown, so the throw after the loop is
                // reached only if the range is empty.
                if (port == PORT_RANGE_END) throw e
            }
        }
        throw IOException("No available port in range $PORT_RANGE_START-$PORT_RANGE_END")
    }

    companion object {
        private const val TAG = "AbMate#QzOta"
        private const val PORT_RANGE_START = 8080
        private const val PORT_RANGE_END = 8100

        /**
         * 设备 OTA 错误码映射为 WKFileTransferException 错误码。
         */
        fun otaException(errorCode: Int): WKFileTransferException {
            // Device codes map to transfer codes; for example, 2 becomes 4 and 6 becomes 8. Codes
            // 0, 3, 5 and 7 all become 6, and any unlisted code gives 0.
            return WKFileTransferException(
                when (errorCode) {
                    0, 3, 5, 7 -> 6
                    1 -> 3
                    2 -> 4
                    4 -> 12
                    6 -> 8
                    else -> 0
                },
            )
        }
    }
}
