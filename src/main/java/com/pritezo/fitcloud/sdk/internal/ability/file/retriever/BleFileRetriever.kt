/*
 * Pulls a list of device files over BLE into a local directory and reports everything as one event
 * stream. transfer builds one pull per file and runs them strictly one after another. As each file
 * completes, its device and local paths are recorded in shared lists, and non-config files are
 * deleted from the device. A final all-completed event is then built from those lists. Each pull
 * first asks the device for the file's size, falling back to the listed size, then streams chunks
 * into a uniquely named local file and checks the byte count. A failed pull deletes its partial
 * file and ends the whole stream with that error, so later files are not pulled.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.retriever

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.FileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.FileCategoryHelper
import com.pritezo.fitcloud.sdk.internal.ability.file.FileType2
import com.pritezo.fitcloud.sdk.internal.ability.file.toTypeCode
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.fitcloud.sdk.v2.ota.OtaManager2
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.substringMaxBytes
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Retrieves files from the device over BLE.
 */
internal class BleFileRetriever(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility
) : FileTransferer {

    /**
     * One instance supplies the chunk stream for every pull made by this retriever.
     */
    private val pullChannel = OtaManager2(connector)
    private val logTag = "Fc#BleFileRetriever"

    override fun transfer(category: FileType2, saveDir: File, files: List<FcFileInfo>)
            : Observable<FcFileTransferEvent> {
        // Empty input completes at once with empty path lists, without creating the save
        // directory.
        if (files.isEmpty()) {
            return Observable.just(FcFileTransferEvent.OnAllCompleted(emptyList(), emptyList()))
        }
        saveDir.mkdirs()
        // Per-call state: filled by the collector as files complete, and read only when the
        // deferred final event is built.
        val devicePaths = mutableListOf<String>()
        val savePaths = mutableListOf<String>()
        // Nothing runs until subscription. Indices are 1-based, so three files report as 1/3, 2/3
        // and 3/3.
        val pullList = files.mapIndexed { index, file ->
            pullFile(category, file, saveDir, index + 1, files.size)
        }
        // concat subscribes to each pull only after the previous one completes, so the device
        // serves one transfer at a time.
        return Observable.concat(pullList)
            .doOnNext(CompletedPathCollector(devicePaths, savePaths))
            .concatMap { event ->
                if (event is FcFileTransferEvent.OnFileCompleted &&
                    !FileCategoryHelper.isConfigFile(event.devicePath)
                ) {
                    // Delete errors are swallowed so the completed event is still emitted. Config
                    // files stay on the device.
                    fileClient.deleteFile2(event.devicePath, category)
                        .onErrorComplete()
                        .andThen(Observable.just(event))
                } else {
                    Observable.just(event)
                }
            }
            .concatWith(Observable.defer { allCompletedSource(devicePaths, savePaths) })
    }

    /** Collects completed file paths; [FcFileTransferEvent.OnAllCompleted] is built lazily after collection. */
    private class CompletedPathCollector(
        private val devicePaths: MutableList<String>,
        private val savePaths: MutableList<String>
    ) : io.reactivex.rxjava3.functions.Consumer<FcFileTransferEvent> {
        /**
         * Only completed events add paths, so a file that failed or never ran is absent from both
         * lists.
         */
        override fun accept(event: FcFileTransferEvent) {
            if (event is FcFileTransferEvent.OnFileCompleted) {
                devicePaths.add(event.devicePath)
                savePaths.add(event.savePath)
            }
        }
    }

    /**
     * Reached through defer only after every pull has finished, so the lists are complete. toList
     * copies them so the event holds a snapshot.
     */
    private fun allCompletedSource(
        devicePaths: MutableList<String>,
        savePaths: MutableList<String>
    ): ObservableSource<FcFileTransferEvent> =
        Observable.just(
            FcFileTransferEvent.OnAllCompleted(devicePaths.toList(), savePaths.toList())
        )

    private fun pullFile(
        category: FileType2,
        fileInfo: FcFileInfo,
        saveDir: File,
        index: Int,
        total: Int
    ): Observable<FcFileTransferEvent> {
        // Only the last path segment of the listed name is kept. An empty result becomes a
        // placeholder, and then the index is prefixed, e.g. "2_file_2.bin" for the second file.
        val name = File(fileInfo.name).name.ifEmpty { "file_$index.bin" }
        val fileName = "${index}_$name"
        val uniqueFile = uniqueFile(saveDir, fileName)

        // The device-reported size wins when positive, otherwise the listed size is used. Any
        // detail failure, including not-found, also falls back to the listed size.
        return requestFileDetail(category, fileInfo.path)
            .map { info -> if (info.size <= 0) fileInfo.size else info.size }
            .onErrorResumeNext { error ->
                Timber.w(error, "requestFileDetail failed, fallback list size=%d", fileInfo.size)
                Single.just(fileInfo.size)
            }
            .flatMapObservable { fileSize ->
                pullFileWith(category, fileInfo, saveDir, index, total, uniqueFile, fileSize)
            }
    }

    private fun pullFileWith(
        category: FileType2,
        fileInfo: FcFileInfo,
        saveDir: File,
        index: Int,
        total: Int,
        uniqueFile: File,
        fileSize: Long
    ): Observable<FcFileTransferEvent> {
        // Shared between the chunk mapping and the final length check in this one pull.
        val received = AtomicLong(0)
        val startTime = System.currentTimeMillis()

        // The output stream is opened per subscription and flushed and closed when the stream
        // terminates or is disposed.
        return Observable.using(
            {
                saveDir.mkdirs()
                FileOutputStream(uniqueFile)
            },
            { out ->
                pullChannel.pullFile2(fileInfo.path, fileSize)
                    .map<FcFileTransferEvent> { data ->
                        out.write(data)
                        // Progress is a percentage of the resolved size, e.g. 2,500 of 10,000
                        // bytes gives 25. An unknown or zero size reports 0.
                        received.addAndGet(data.size.toLong())
                        val progress = if (fileSize > 0) {
                            ((received.get() * 100) / fileSize).toInt().coerceIn(0, 100)
                        } else {
                            0
                        }
                        // Elapsed time is floored at 1 ms to avoid dividing by zero. Speed is in
                        // bytes per second, e.g. 4,096 bytes in 500 ms gives 8,192.
                        val elapsedMs = max(1L, System.currentTimeMillis() - startTime)
                        val speedBps = received.get().toDouble() * 1000 / elapsedMs
                        FcFileTransferEvent.OnFileProgress(index, total, progress, speedBps)
                    }
                    .doOnComplete {
                        Timber.tag(logTag).i(
                            "pullFile onComplete: received=%d fileSize=%d path=%s",
                            received.get(),
                            fileSize,
                            fileInfo.path
                        )
                    }
                    .concatWith(Observable.fromCallable<FcFileTransferEvent> {
                        Timber.tag(logTag).i("before check: received=%d fileSize=%d", received.get(), fileSize)
                        // Runs only after the chunk stream completes. A size of 0 or less skips
                        // the check, so any received count passes.
                        if (fileSize > 0 && received.get() != fileSize) {
                            throw IOException(
                                "Incomplete pull: received ${received.get()} / $fileSize bytes for ${fileInfo.path}"
                            )
                        }
                        Timber.tag(logTag).i("emit OnFileCompleted: %s", fileInfo.path)
                        FcFileTransferEvent.OnFileCompleted(
                            index,
                            total,
                            fileInfo.path,
                            uniqueFile.path,
                        )
                    })
                    .doOnError { error ->
                        Timber.tag(logTag).i(
                            error,
                            "progress onError: received=%d fileSize=%d",
                            received.get(),
                            fileSize
                        )
                    }
            },
            { out ->
                runCatching { out.flush() }
                runCatching { out.close() }
            }
        ).onErrorResumeNext { error: Throwable ->
            Timber.tag(logTag).i(error, "onErrorResumeNext caught")
            // Removes the partial local file before passing the error on.
            uniqueFile.delete()
            Observable.error(error)
        }
    }

    private fun requestFileDetail(category: FileType2, fileName: String): Single<FcFileInfo> {
        // The name is cut to at most 64 bytes so its length fits the one-byte length field. A null
        // result sends an empty name.
        val nameBytes = fileName.substringMaxBytes(64)?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        // Request layout: [type code, name length, name bytes...]
        val request = ByteArray(2 + nameBytes.size).apply {
            this[0] = category.toTypeCode()
            this[1] = nameBytes.size.toByte()
            nameBytes.copyInto(this, destinationOffset = 2)
        }
        return connector.sendSingleResponse(
            FcProtocolPacket(0x08, 0xA3.toByte(), request),
            FcProtocolPacket(0x08, 0xA4.toByte())
        ).map { packet ->
            val data = packet.keyData ?: throw FcFormatException(packet)
            // The reply needs at least 9 bytes: the size is 4 bytes at offset 2, masked as
            // unsigned so values above Int.MAX_VALUE stay positive. The name length is at offset
            // 8, and the name starts at 9.
            if (data.size < 9) throw FcFormatException(packet)
            val size = BytesUtil.bytes2Int(
                data,
                2,
                4,
                true
            ).toLong() and 0xFFFFFFFFL
            val nameLen = data[8].toInt() and 0xFF
            // A length of 0 or one longer than the bytes present yields an empty name, which is
            // treated as not found below.
            val name = if (nameLen in 1..(data.size - 9)) {
                String(data, 9, nameLen, Charsets.UTF_8)
            } else {
                ""
            }
            // This error never escapes pullFile. It only triggers the fallback to the listed size.
            if (name.isEmpty() || size <= 0L) {
                throw IOException("File not found on device: $fileName")
            }
            FcFileInfo(name, size)
        }
    }

    /**
     * An existing name gets a millisecond stamp before its extension, e.g. "1_log.txt" becomes
     * "1_log_<millis>.txt", and a dotless name gets a "_<millis>" suffix. The stamped name is not
     * checked again.
     */
    private fun uniqueFile(dir: File, name: String): File {
        val target = File(dir, name)
        if (!target.exists()) return target
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "")
        val stamp = System.currentTimeMillis()
        val unique = if (ext.isEmpty()) "${base}_$stamp" else "${base}_$stamp.$ext"
        return File(dir, unique)
    }

}
