/*
 * Pulls each listed file from the device's log directory and bundles them into one zip in the
 * app's external cache. The listing feeds a sequential chain: FileDownloadMapper syncs each file
 * in turn, FileReceiver adds finished files to a list shared with zipDownloads, and ProgressMapper
 * rescales each file's progress into an overall 0–99 range. The zip step runs only after every
 * download has completed; it deletes the downloaded originals and emits 100 with the zip file.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import androidx.core.content.ContextCompat
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.utils.ZipUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.IndexedValue
import timber.log.Timber

internal class LogAbilityImpl(private val connector: PbConnector) : WKLogAbility {

    override val compat: WKLogAbility.Compat = LogCompat()

    override fun pull(): Observable<ProgressResult<File>> {
        return FileCommands.listFiles(connector, "log")
            .toObservable()
            .flatMap {
                // With no log files listed, nothing is downloaded and a single 100 result carries
                // a fresh zip path from createLogFile.
                if (it.isEmpty()) {
                    return@flatMap Observable.just(
                        ProgressResult(
                            100,
                            createLogFile()
                        )
                    )
                }

                val downloadFiles = mutableListOf<File>()
                // The 99 points are split evenly across the files so downloads never reach 100,
                // which is left for the zip step; with 4 files, each file is worth 24.75.
                val progressStep = 99.0 / it.size
                // concatMap downloads one file at a time, which keeps indexes and progress in
                // order and lets the shared list fill completely before zipping.
                val observableDownload = Observable.fromIterable(it.withIndex())
                    .concatMap(FileDownloadMapper(this, downloadFiles, progressStep))
                    .subscribeOn(Schedulers.io())

                // Observable.create defers zipping until subscription, and concatWith subscribes
                // to it only once every download has completed.
                val observableZip = Observable.create<ProgressResult<File>> { emitter ->
                    zipDownloads(this, downloadFiles, emitter)
                }.subscribeOn(Schedulers.io())

                observableDownload.concatWith(observableZip)
            }
    }

    /**
     * Builds a logs_<yyyyMMdd_HHmmss>.zip path in the first external cache dir, creating the dir
     * if needed, and throws WKFileTransferException(3) when there is no dir or it cannot be made;
     * the zip file itself is not created here.
     */
    private fun createLogFile(): File {
        val parent = "logs"
        val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val path = format.format(Date())
        val cacheDirs = ContextCompat.getExternalCacheDirs(connector.application)
        var cacheDir = cacheDirs.firstOrNull()
        if (null == cacheDir || (!cacheDir.exists() && !cacheDir.mkdirs())) {
            throw WKFileTransferException(3)
        }
        cacheDir = File(cacheDir, "${parent}_${path}.zip")
        return cacheDir
    }

    private fun zipDownloads(
        owner: LogAbilityImpl,
        downloadedFiles: List<File>,
        emitter: ObservableEmitter<ProgressResult<File>>
    ) {
        try {
            val zipFile = owner.createLogFile()
            ZipUtil.zipFiles(downloadedFiles, zipFile)
            // Originals are removed only after zipping succeeds; a failure leaves them in place
            // and reaches the subscriber through tryOnError, which drops the error if the
            // subscriber is already disposed.
            for (f in downloadedFiles) {
                f.delete()
            }
            emitter.onNext(ProgressResult(100, zipFile))
            emitter.onComplete()
        } catch (e: Exception) {
            emitter.tryOnError(e)
        }
    }

    /**
     * Maps one indexed log entry to its sync stream: received files are appended to the shared
     * list and progress is rescaled by the entry's index.
     */
    private class FileDownloadMapper(
        private val owner: LogAbilityImpl,
        private val downloadedFiles: MutableList<File>,
        private val progressStep: Double
    ) : Function<IndexedValue<WKFileInfo>, Observable<ProgressResult<File>>> {
        override fun apply(t: IndexedValue<WKFileInfo>): Observable<ProgressResult<File>> {
            return downloadFile(t)
        }

        private fun downloadFile(value: IndexedValue<WKFileInfo>): Observable<ProgressResult<File>> {
            val index = value.index
            val fileInfo = value.value
            return owner.connector.otaManager.syncFile(fileInfo.path)
                .doOnNext(FileReceiver(downloadedFiles))
                .map(ProgressMapper(progressStep, index))
        }
    }

    private class FileReceiver(
        private val downloadedFiles: MutableList<File>
    ) : Consumer<ProgressResult<File>> {
        override fun accept(t: ProgressResult<File>) {
            onFileReceived(t)
        }

        private fun onFileReceived(pr: ProgressResult<File>) {
            // Only the final event of a sync is recorded; intermediate events, and a null result
            // at 100, are ignored.
            if (pr.progress != 100) return
            if (pr.result != null) {
                Timber.i("receive success:%s", pr.result?.path)
                downloadedFiles.add(pr.result!!)
            }
        }
    }

    private class ProgressMapper(
        private val progressStep: Double,
        private val index: Int,
    ) : Function<ProgressResult<File>, ProgressResult<File>> {
        override fun apply(t: ProgressResult<File>): ProgressResult<File> {
            return toOverallProgress(t)
        }

        /**
         * Overall progress is the completed files' share plus this file's fraction of one share.
         * For example, index 2 of 4 files at 50% gives 2*24.75 + 0.5*24.75 = 61.875, which
         * truncates to 61. Only the progress is passed on, so these events carry no file.
         */
        private fun toOverallProgress(pr: ProgressResult<File>): ProgressResult<File> {
            return ProgressResult(
                (index * progressStep + pr.progress.toDouble() / 100 * progressStep).coerceIn(
                    0.0,
                    99.0
                )
                    .toInt()
            )
        }
    }

    /**
     * Always reports support.
     */
    private class LogCompat : WKLogAbility.Compat {
        override val isSupport: Boolean = true
    }
}
