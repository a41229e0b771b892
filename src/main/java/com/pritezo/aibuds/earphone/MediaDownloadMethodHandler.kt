/*
 * Bridges Flutter method calls to the AbMateSDK taken from MyApplication.wearKit, for pulling
 * media files and device logs off the earphone. A download answers its MethodChannel result at
 * once with a generated taskId, then streams maps of taskId, status, file counters, progress and
 * speed through progressSink, which Flutter only receives after setProgressSink has been given a
 * sink. Batch events (OnFileProgress, OnFileCompleted, OnAllCompleted) carry their own index and
 * count, while peer-to-peer events (Progress, Ready) are counted locally and finished when the
 * stream completes. A log pull instead answers its result once, with a file path or null. Each
 * kind keeps at most one live subscription, disposed before a new one starts and when it finishes.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritezo.aibuds.MyApplication
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import timber.log.Timber

/**
 * Flutter MethodChannel 处理器：媒体文件下载
 *
 * 负责处理安卓下载请求，包括：
 * - 媒体文件下载（进度通过 EventChannel eventSink 推送）
 * - 设备日志获取
 */
class MediaDownloadMethodHandler(private val context: Context) {

    companion object {
        private const val TAG = "MediaDownloadHandler"

        // 下载状态
        private const val STATUS_DOWNLOADING = 0
        private const val STATUS_SUCCESS = 1
        private const val STATUS_ERROR = 2
        /**
         * Sent instead of STATUS_ERROR only when the pull fails with a WKFileTransferException
         * whose errorCode is 13.
         */
        private const val STATUS_ERROR_WIFI_ENABLED = 3
    }

    /** 进度推送通道：pullMediaFile 的流回调通过此通道发给 Flutter */
    private var progressSink: EventChannel.EventSink? = null

    /**
     * Every sendProgressUpdate reads this field when its posted block runs, so setting null stops
     * delivery and updates posted meanwhile are dropped, not queued.
     */
    fun setProgressSink(sink: EventChannel.EventSink?) {
        progressSink = sink
    }

    /**
     * Non-null means a pull of that kind is live; for media pulls, a null field is also how the
     * completion callback learns that OnAllCompleted already sent the final result.
     */
    private var pullMediaFileDisposable: Disposable? = null
    private var pullDeviceLogDisposable: Disposable? = null
    /**
     * Answers the Flutter caller still waiting on the current log pull with an error; a newer
     * pullDeviceLog invokes it before replacing that pull.
     */
    private var pullDeviceLogAbort: (() -> Unit)? = null
    /**
     * Main-looper handler that sendProgressUpdate posts each map through.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Routes by method name; only the download call reads arguments, the others need none.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "androidDownloadMediaFiles" -> handleDownloadMediaFiles(call, result)
            "cancelAndroidDownload" -> handleCancelDownload(result)
            "isSupportDeviceLog" -> handleIsSupportDeviceLog(result)
            "pullDeviceLog" -> handlePullDeviceLog(result)
        }
    }

    /**
     * 处理下载媒体文件请求
     * 参数：savePath (String) - 保存目录路径
     * 进度通过 EventChannel 推送到 Flutter（调用方传入的 result 立即返回）
     */
    private fun handleDownloadMediaFiles(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A null or empty savePath gives a null saveDir, which is passed to pullFiles as is.
            val savePath = call.argument<String>("savePath")
            val saveDir = if (savePath.isNullOrEmpty()) null else java.io.File(savePath)
            Timber.tag(TAG).d("=== 收到下载请求 saveDir: $saveDir ===")

            // Echoed in every progress map so Flutter can match updates to the taskId this call
            // returned.
            val taskId = "download_${System.currentTimeMillis()}"
            // Checked before stopPullMediaFile, so an unavailable SDK is reported as error "SDK"
            // without cancelling a download that is already running.
            val abMateSDK = MyApplication.wearKit.rawSDK as? AbMateSDK ?: run {
                result.error("SDK", "AbMateSDK unavailable", null)
                return
            }

            // Disposes any earlier download so its callbacks stop before the new subscription
            // takes over the field.
            stopPullMediaFile()
            // A peer-to-peer pull reports each file by id and ends by completing; these are the
            // files it saved.
            val savedPaths = ArrayList<String>()
            // 立即返回 taskId，下载在后台异步进行
            pullMediaFileDisposable = abMateSDK.fileAbility.pullFiles(saveDir)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    when (event) {
                        is WKFileTransferEvent.OnFileProgress -> {
                            // Batch progress passes the SDK's index, count, progress and speed
                            // straight through.
                            sendProgressUpdate(
                                taskId = taskId,
                                status = STATUS_DOWNLOADING,
                                currentFile = event.index,
                                totalFiles = event.count,
                                progress = event.progress,
                                speed = event.speed,
                            )
                        }
                        is WKFileTransferEvent.OnFileCompleted -> {
                            // 单个文件完成，更新进度到 100%
                            sendProgressUpdate(
                                taskId = taskId,
                                status = STATUS_DOWNLOADING,
                                currentFile = event.index,
                                totalFiles = event.count,
                                progress = 100,
                                speed = 0.0,
                                filePath = event.savePath,
                            )
                        }
                        is WKFileTransferEvent.Progress -> {
                            // The file number comes from the files saved so far: after two Ready
                            // events this sends currentFile 3 with totalFiles 0, as this path
                            // gives no count.
                            sendProgressUpdate(
                                taskId = taskId,
                                status = STATUS_DOWNLOADING,
                                currentFile = savedPaths.size + 1,
                                totalFiles = 0,
                                progress = event.value,
                                speed = 0.0,
                            )
                        }
                        is WKFileTransferEvent.Ready -> {
                            // Uses the File's path when present, otherwise info.path.
                            val path = event.info.file?.path ?: event.info.path
                            // Appending before sending makes currentFile include this file, so the
                            // first Ready sends currentFile 1 and progress 100.
                            savedPaths += path
                            sendProgressUpdate(
                                taskId = taskId,
                                status = STATUS_DOWNLOADING,
                                currentFile = savedPaths.size,
                                totalFiles = 0,
                                progress = 100,
                                speed = 0.0,
                                filePath = path,
                            )
                        }
                        is WKFileTransferEvent.OnAllCompleted -> {
                            // Both counters are set to the number of saved paths, and the full
                            // list goes out under downloadedFiles.
                            sendProgressUpdate(
                                taskId = taskId,
                                status = STATUS_SUCCESS,
                                currentFile = event.savePaths.size,
                                totalFiles = event.savePaths.size,
                                progress = 100,
                                speed = 0.0,
                                downloadedFiles = event.savePaths,
                            )
                            Timber.tag(TAG).d("=== 下载完成，共 ${event.savePaths.size} 个文件 ===")
                            // Clearing the field here makes the completion callback skip its own
                            // success map, so a batch pull sends STATUS_SUCCESS once.
                            stopPullMediaFile()
                        }
                    }
                }, { error ->
                    val isWifiRequired = (error is WKFileTransferException && error.errorCode == 13)
                    // For example, errorCode 13 gives status 3, and any other error, or code,
                    // gives status 2.
                    val status = if (isWifiRequired) STATUS_ERROR_WIFI_ENABLED else STATUS_ERROR
                    // Failure maps carry zero counters and the error message, or the exception's
                    // class name when the message is null.
                    sendProgressUpdate(
                        taskId = taskId,
                        status = status,
                        currentFile = 0,
                        totalFiles = 0,
                        progress = 0,
                        speed = 0.0,
                        error = error.message ?: error.javaClass.simpleName,
                    )
                    Timber.tag(TAG).e(error, "=== 下载失败 ===")
                    stopPullMediaFile()
                }, {
                    // A batch pull has already answered through OnAllCompleted and cleared the
                    // field; a peer-to-peer pull answers here.
                    if (pullMediaFileDisposable != null) {
                        // A peer-to-peer pull that saw three Ready events ends with currentFile
                        // and totalFiles both 3 and downloadedFiles holding the three paths.
                        sendProgressUpdate(
                            taskId = taskId,
                            status = STATUS_SUCCESS,
                            currentFile = savedPaths.size,
                            totalFiles = savedPaths.size,
                            progress = 100,
                            speed = 0.0,
                            downloadedFiles = savedPaths,
                        )
                        stopPullMediaFile()
                    }
                })
            // 立即返回，不等下载完成
            result.success(taskId)
        } catch (e: Exception) {
            // No taskId was returned on this path, so the failure is answered on result, and any
            // subscription made before the exception is dropped.
            stopPullMediaFile()
            Timber.tag(TAG).e(e, "=== 处理下载请求异常 ===")
            result.error("DOWNLOAD_ERROR", e.message, null)
        }
    }

    /**
     * 处理取消下载请求
     */
    private fun handleCancelDownload(result: MethodChannel.Result) {
        try {
            // A cancelled download gets no final status map, since disposing stops all its
            // callbacks; the reply is true even if nothing was running.
            stopPullMediaFile()
            result.success(true)
            Timber.tag(TAG).d("=== 下载已取消 ===")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "=== 取消下载异常 ===")
            result.error("CANCEL_ERROR", e.message, null)
        }
    }

    /**
     * A missing SDK or a thrown exception is reported as false rather than as an error.
     */
    private fun handleIsSupportDeviceLog(result: MethodChannel.Result) {
        try {
            val abMateSDK = MyApplication.wearKit.rawSDK as? AbMateSDK
            if (abMateSDK == null) {
                result.success(false)
                return
            }
            result.success(abMateSDK.logAbility.compat.isSupport)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "=== isSupportDeviceLog 异常 ===")
            result.success(false)
        }
    }

    /**
     * Unlike the download, result is answered only when the pull ends, with the log file's
     * absolute path or null.
     */
    private fun handlePullDeviceLog(result: MethodChannel.Result) {
        try {
            val abMateSDK = MyApplication.wearKit.rawSDK as? AbMateSDK
            if (abMateSDK == null) {
                result.error("SDK", "AbMateSDK unavailable", null)
                return
            }
            if (!abMateSDK.logAbility.compat.isSupport) {
                result.error("UNSUPPORTED", "logAbility not support", null)
                return
            }

            // Only one log pull runs at a time; a caller still waiting on an earlier pull is
            // answered before that pull is disposed.
            pullDeviceLogAbort?.invoke()
            pullDeviceLogAbort = null
            stopPullDeviceLog()
            // A Flutter result may be answered only once; both helpers check and set this flag, so
            // whichever comes first among progress 100, error, completion or abort gives the
            // reply.
            var replied = false
            fun replySuccess(value: String?) {
                if (replied) return
                replied = true
                result.success(value)
            }
            fun replyError(code: String, message: String?) {
                if (replied) return
                replied = true
                result.error(code, message, null)
            }
            pullDeviceLogDisposable = abMateSDK.logAbility.pull()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    Timber.tag(TAG).d("=== pullDeviceLog progress=${event.progress} path=${event.result?.absolutePath} ===")
                    // Progress below 100 is only logged.
                    if (event.progress >= 100) {
                        val file = event.result
                        // A finished pull whose file is null or no longer exists is answered with
                        // null.
                        if (file != null && file.exists()) {
                            replySuccess(file.absolutePath)
                        } else {
                            replySuccess(null)
                        }
                        // The reply is sent before disposing; if completion still arrives, the
                        // replied flag keeps it from answering again.
                        stopPullDeviceLog()
                    }
                }, { error ->
                    Timber.tag(TAG).e(error, "=== pullDeviceLog 失败 ===")
                    replyError("PULL_DEVICE_LOG_ERROR", error.message ?: error.javaClass.simpleName)
                    stopPullDeviceLog()
                }, {
                    // A stream that ends without reaching progress 100 still answers, with null.
                    if (!replied) {
                        replySuccess(null)
                    }
                    stopPullDeviceLog()
                })
            // Assigned only after subscribe returns; because it shares the replied flag, invoking
            // it after the pull has already answered does nothing.
            pullDeviceLogAbort = { replyError("PULL_DEVICE_LOG_ERROR", "superseded by a newer pullDeviceLog") }
        } catch (e: Exception) {
            stopPullDeviceLog()
            Timber.tag(TAG).e(e, "=== pullDeviceLog 异常 ===")
            result.error("PULL_DEVICE_LOG_ERROR", e.message, null)
        }
    }

    /**
     * 通过 EventChannel eventSink 推送下载进度到 Flutter
     */
    private fun sendProgressUpdate(
        taskId: String,
        status: Int,
        currentFile: Int,
        totalFiles: Int,
        progress: Int,
        speed: Double,
        error: String? = null,
        downloadedFiles: List<String>? = null,
        filePath: String? = null,
    ) {
        // Base keys are always present; filePath, error and downloadedFiles are added only when
        // non-null, so Flutter sees them missing rather than null.
        val data = mutableMapOf<String, Any>(
            "taskId" to taskId,
            "status" to status,
            "currentFile" to currentFile,
            "totalFiles" to totalFiles,
            "progress" to progress,
            "speed" to speed,
        )
        filePath?.let { data["filePath"] = it }
        error?.let { data["error"] = it }
        if (downloadedFiles != null) {
            data["downloadedFiles"] = downloadedFiles
        }
        // Delivery happens on the main thread, and the sink is read when the block runs, not when
        // it is posted.
        mainHandler.post {
            progressSink?.success(data)
        }
    }

    /**
     * With nothing running this does nothing, so every exit path can call it without checking
     * first.
     */
    private fun stopPullMediaFile() {
        pullMediaFileDisposable?.dispose()
        pullMediaFileDisposable = null
    }

    /**
     * Same pattern for the log pull; pullDeviceLogAbort is cleared separately by
     * handlePullDeviceLog.
     */
    private fun stopPullDeviceLog() {
        pullDeviceLogDisposable?.dispose()
        pullDeviceLogDisposable = null
    }
}
