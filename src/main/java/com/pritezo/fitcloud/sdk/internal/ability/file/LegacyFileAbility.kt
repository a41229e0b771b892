/*
 * Runs file operations on a connected device through the protocol connector: reading storage info,
 * listing, deleting and clearing files, pushing music or map files through DFU, and pulling record
 * files over BLE or WiFi. Most calls are one command-8 request paired with the next key's response
 * through sendSingleResponse. Listing instead runs a queued FileListOperation that gathers paged
 * reply packets. sendFile lists the files first, picks a retriever, maps its events, and deletes
 * the category's config file at the end.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.BleFileRetriever
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.FileTransferer
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.PullPolicy
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiRetriever
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.wearkit.base.DebugFlags
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.substringMaxBytes
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import timber.log.Timber

internal class LegacyFileAbility(private val connector: FcConnectorImpl) : FileAbility {

    /**
     * Supported categories other than MUSIC and RECORD (that is, MAP) return 0. Unsupported
     * categories fail before any request is sent.
     */
    override fun getFileCount(category: FileCategory): Single<Int> {
        return requestFileSystemInfo(category).map {
            when (category) {
                FileCategory.MUSIC -> it.songCount
                FileCategory.RECORD -> it.recordCount
                else -> 0
            }
        }
    }

    override fun getDirSpace(category: FileCategory): Single<FcDirSpace> {
        return requestFileSystemInfo(category).map { it.dirSpace }
    }

    /**
     * The reply is read by fixed offsets: byte 0 length, byte 1 storage, bytes 2-5 total, bytes
     * 6-9 free, bytes 10-11 song count, bytes 12-13 record count.
     */
    private fun requestFileSystemInfo(category: FileCategory): Single<TpFileSystem> {
        if (!isSupported(category)) {
            return Single.error(FcUnSupportFeatureException())
        }
        return connector.sendSingleResponse(FcProtocolPacket(8, -99), FcProtocolPacket(8, -98))
            .map {
                val keyData = it.keyData ?: throw FcFormatException(it)
                // Fewer than 14 bytes cannot hold every field, so the reply is rejected; bytes
                // past index 13 are ignored.
                if (keyData.size < 14) throw FcFormatException(it)

                val dataLen = keyData[0].toInt() and 0xFF
                val storage = keyData[1].toInt() and 0xFF
                // Masking with 0xFFFFFFFF keeps a 32-bit size above Int.MAX_VALUE positive as a
                // Long.
                val total = BytesUtil.bytes2Int(keyData, 2, 4, true).toLong().and(0xFFFFFFFFL)
                val free = BytesUtil.bytes2Int(keyData, 6, 4, true).toLong().and(0xFFFFFFFFL)
                // Two bytes are combined high byte first, e.g. 0x01, 0x02 gives 258.
                val songCount = ((keyData[10].toInt() and 0xFF).shl(8)) or (keyData[11].toInt() and 0xFF)
                val recordCount = ((keyData[12].toInt() and 0xFF).shl(8)) or (keyData[13].toInt() and 0xFF)
                Timber.d("Tp file fs info: dataLen=%d, storage=%d, total=%d, free=%d, song=%d, record=%d", dataLen, storage, total, free, songCount, recordCount)
                TpFileSystem(FcDirSpace(total, free), songCount, recordCount)
            }
    }

    override fun clearFiles(category: FileCategory): Completable {
        if (!isSupported(category)) {
            return Completable.error(FcUnSupportFeatureException())
        }

        // Uses the same command as deleteFile2, but with 0x01 in the second byte and a zero name
        // length.
        val data = byteArrayOf(
            category.toTypeCode(),
            0x01,
            0x00
        )

        return connector.sendSingleResponse(
            FcProtocolPacket(0x8, -95, data),
            FcProtocolPacket(8, -94)
        ).flatMapCompletable {
            // A reply with no key data, or empty key data, is treated as result 0x01 and so as a
            // failure; only 0x00 completes.
            val result = it.keyData?.firstOrNull() ?: 0x01
            if (result == 0x00.toByte()) {
                Completable.complete()
            } else {
                Completable.error(IOException("Delete file failed, result=$result"))
            }
        }
    }

    /**
     * Drops the entries that FileCategoryHelper.isCategoryFile flags for this category, so only
     * ordinary files are returned.
     */
    override fun listFiles(category: FileCategory): Single<List<FcFileInfo>> {
        return requestRawFileInfos(category).map { list ->
            list.filter { fileInfo ->
                !FileCategoryHelper.isCategoryFile(fileInfo.path, category)
            }
        }
    }

    override fun requestFiles(category: FileCategory) = listFiles(category).map { files -> files.map { fileInfo -> fileInfo.name } }

    /**
     * Both MUSIC and MAP are packed into a bin file and sent with DfuType.MUSIC. Progress comes
     * from the DFU manager's state stream, and success emits a final 100 before completing.
     * Cancelling disposes both subscriptions and deletes the bin file.
     */
    override fun addFile2(file: File, category: FileCategory, name: String?): Observable<Int> {
        if (category != FileCategory.MUSIC && category != FileCategory.MAP) {
            return Observable.error(FcUnSupportFeatureException())
        }

        return Observable.create { emitter ->
            var dfuDisposable: Disposable? = null
            var progressDisposable: Disposable? = null
            var binFile: File? = null

            emitter.setCancellable {
                dfuDisposable?.dispose()
                progressDisposable?.dispose()
                binFile?.delete()
            }

            try {
                // Checks for disposal before building the file and again before starting DFU, so a
                // cancelled subscriber does no further work.
                if (emitter.isDisposed) return@create

                val application = connector.application
                val featureConfig = connector.featureConfig
                val checkingSupport = featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)
                // A null or blank name falls back to the file's own name, e.g. "  " trims to ""
                // and yields file.name. Only the MAP path uses this name.
                val pushName = name?.trim().takeUnless { it.isNullOrEmpty() } ?: file.name

                binFile = when (category) {
                    FileCategory.MAP -> DfuFileHelper.createMapFile(application, file, checkingSupport, pushName)
                    else -> DfuFileHelper.createMusicFile(application, file, checkingSupport)
                }
                Timber.d("Tp bin file created: ${binFile.absolutePath}, category=$category")

                if (emitter.isDisposed) return@create

                val dfuManager = connector.newDfuManager(true)
                dfuDisposable = dfuManager.start(FcDfuManager.DfuType.MUSIC, Uri.fromFile(binFile), 0)
                    .subscribe({
                        emitter.onNext(100)
                        emitter.onComplete()
                    }) { emitter.tryOnError(it) }

                // An error on the progress stream also ends the emitter. tryOnError drops it if
                // the emitter has already terminated.
                progressDisposable =
                    dfuManager.observerStateProgress().subscribeOn(Schedulers.io()).subscribe(
                        { emitter.onNext(it.progress) },
                        { emitter.tryOnError(it) })
            } catch (e: Exception) {
                emitter.tryOnError(e)
            }
        }
    }

    override fun deleteFile2(name: String, category: FileCategory): Completable {
        if (!isSupported(category)) {
            return Completable.error(FcUnSupportFeatureException())
        }

        // The name is cut to at most 64 bytes, so the length byte always fits. Packet layout: type
        // code, 0x00, name length, name bytes; e.g. "a.mp3" gives an 8-byte payload with data[2] =
        // 5.
        val fileName = name.substringMaxBytes(64)?.toByteArray()?: ByteArray(0)
        val data = ByteArray(fileName.size + 3)
        data[0] = category.toTypeCode()
        data[1] = 0x00
        data[2] = fileName.size.toByte()
        fileName.copyInto(data, 3)

        return connector.sendSingleResponse(
            FcProtocolPacket(0x8, -95, data),
            FcProtocolPacket(8, -94)
        ).flatMapCompletable {
            val result = it.keyData?.firstOrNull() ?: 0x01
            if (result == 0x00.toByte()) {
                Completable.complete()
            } else {
                Completable.error(IOException("Delete file failed, result=$result"))
            }
        }
    }

    /**
     * Only RECORD can be pulled. The device list is fetched first, because both the retriever
     * choice and the event mapping depend on it.
     */
    override fun sendFile(category: FileCategory, saveDir: File): Observable<FcFileTransferEvent> {
        if (category != FileCategory.RECORD) {
            return Observable.error(FcUnSupportFeatureException())
        }

        return requestRawFileInfos(category).flatMapObservable { orderedFiles ->
            val files = FileCategoryHelper.sortCategoryFirst(orderedFiles, category)
            val hasMapFile = files.any { fileInfo -> FileCategoryHelper.isCategoryFile(fileInfo.path, category) }
            val mapper = FileTransferEventMapper(
                skipFirst = hasMapFile,
                markParser = FileCategoryHelper.handlerFor(category),
            )
            val retriever = chooseRetriever(files)
            retriever.transfer(category, saveDir, files).concatMap { event ->
                val mapped = mapper.mapEvent(event) ?: return@concatMap Observable.empty()
                // The config file is deleted before OnAllCompleted is passed on. onErrorComplete
                // lets the completion event through even when that delete fails.
                if (mapped is FcFileTransferEvent.OnAllCompleted && hasMapFile) {
                    deleteFile2(FileCategoryHelper.configFileName(category), category)
                        .onErrorComplete()
                        .andThen(Observable.just(mapped))
                } else {
                    Observable.just(mapped)
                }
            }
        }
    }

    private fun requestRawFileInfos(category: FileCategory): Single<List<FcFileInfo>> {
        if (!isSupported(category)) {
            return Single.error(FcUnSupportFeatureException())
        }
        // Runs the listing as a connector operation and takes its single emitted list. An empty
        // stream becomes an error.
        return connector.operation(FileListOperation(category)).firstOrError()
    }

    /**
     * A nonzero wifiFlag marks WiFi as available, and PullPolicy makes the BLE-or-WiFi decision.
     * Negative sizes count as zero in the logged total, which feeds only the log.
     */
    private fun chooseRetriever(fileInfos: List<FcFileInfo>): FileTransferer {
        val featureConfig = connector.featureConfig
        val supportWifi = featureConfig.connectionInfo.wifiFlag != 0
        val project = featureConfig.deviceInfo.project
        val useBle = PullPolicy.shouldUseDirectPull(supportWifi, project, fileInfos)
        val channel = if (useBle) "BLE" else "WiFi"
        val totalSize = fileInfos.sumOf { it.size.coerceAtLeast(0L) }
        Timber.d(
            "Tp pull channel=%s debugType=%d project=%s hasWifi=%s total=%d count=%d",
            channel,
            DebugFlags.debugPullType,
            project,
            supportWifi,
            totalSize,
            fileInfos.size
        )
        return if (useBle) bleRetriever else wifiRetriever
    }

    /**
     * Holds no resources of its own to free.
     */
    override fun release() = Unit

    /**
     * Created lazily, so a retriever is built only on the first sendFile that needs it. Both
     * retrievers receive this instance.
     */
    private val wifiRetriever by lazy { WifiRetriever(connector, this) }

    private val bleRetriever by lazy { BleFileRetriever(connector, this) }

    companion object {

        /**
         * Checks only the category; the overload below also requires the device's TP_FILE_CLIENT
         * feature.
         */
        fun isSupported(category: FileCategory): Boolean {
            return when (category) {
                FileCategory.MUSIC,
                FileCategory.RECORD,
                FileCategory.MAP, -> true
                else -> false
            }
        }

        fun isSupported(connector: FcConnectorImpl, category: FileCategory): Boolean {
            val featureConfig = connector.featureConfig
            return featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TP_FILE_CLIENT) &&
                isSupported(category)
        }

    }

    private data class TpFileSystem(
        val dirSpace: FcDirSpace,
        val songCount: Int,
        val recordCount: Int,
    )

    /**
     * Sends key -97 with the category type code and collects key -96 replies until the
     * device-reported total is reached. The reply listener is subscribed before sending so that a
     * fast reply is not missed.
     */
    private class FileListOperation(private val category: FileCategory) : FcProtocolOperation<List<FcFileInfo>>() {

        override fun protectedRun(
            emitter: ObservableEmitter<List<FcFileInfo>>,
            releaseSemaphore: FcReleaseSemaphore,
            fcProtocolQueue: FcProtocolQueue,
        ) {
            val data = byteArrayOf(category.toTypeCode())
            val sendPacket = FcProtocolPacket(0x8, -97, data)
            val receivePacket = FcProtocolPacket(0x8, -96)

            val list = ArrayList<FcFileInfo>()
            var total = -1

            val disposable = fcProtocolQueue.receiveProtocolPacket()
                .filter {
                    it.match(receivePacket)
                }
                .doOnNext { packet ->
                    val keyData = packet.keyData ?: return@doOnNext

                    // Packet header: bytes 0-1 total count, bytes 2-3 start index (used only in
                    // the log), byte 4 number of items in this packet.
                    if (keyData.size < 5) return@doOnNext

                    // Each valid packet overwrites total, so the last header seen sets the
                    // completion target.
                    total = ((keyData[0].toInt() and 0xFF).shl(8)) or (keyData[1].toInt() and 0xFF)
                    val startIndex = ((keyData[2].toInt() and 0xFF).shl(8)) or (keyData[3].toInt() and 0xFF)
                    val count = keyData[4].toInt() and 0xFF

                    Timber.d("Tp file list packet: total=%d, startIndex=%d, count=%d", total, startIndex, count)

                    // Each item is a 2-byte type, a 4-byte size and a 1-byte name length, followed
                    // by the UTF-8 name. An item cut short by the packet end stops parsing the
                    // rest of that packet. Items are appended in arrival order.
                    var index = 5
                    for (i in 0 until count) {
                        if (index + 7 > keyData.size) break

                        val itemType = ((keyData[index].toInt() and 0xFF).shl(8)) or (keyData[index + 1].toInt() and 0xFF)
                        val itemSize = BytesUtil.bytes2Int(keyData, index + 2, 4, true).toLong().and(0xFFFFFFFFL)
                        val nameLength = keyData[index + 6].toInt() and 0xFF

                        if (index + 7 + nameLength > keyData.size) break

                        val fileName = String(keyData, index + 7, nameLength, Charsets.UTF_8)

                        Timber.d("Tp file item: index=%d, size=%d, name=%s", itemType, itemSize, fileName)

                        list.add(FcFileInfo(fileName, itemSize))

                        index += 7 + nameLength
                    }
                }
                .takeUntil { total >= 0 && list.size >= total }
                .timeout(15, TimeUnit.SECONDS)
                .doFinally {
                    // Releases the queue semaphore on completion, error or dispose, unless it was
                    // already released.
                    if (!releaseSemaphore.isReleased) {
                        releaseSemaphore.release()
                    }
                }
                .subscribe(
                    { /*NONE*/ },
                    { emitter.tryOnError(it) },
                    {
                        emitter.onNext(list)
                        emitter.onComplete()
                    })

            emitter.setCancellable {
                disposable.dispose()
            }

            try {
                // If sending throws, the listener is disposed and the error goes to the
                // subscriber, since no reply will come.
                fcProtocolQueue.sendProtocolPacket(sendPacket, releaseSemaphore)
            } catch (e: Exception) {
                disposable.dispose()
                emitter.tryOnError(e)
            }
        }

    }
}
