package com.pritezo.wearkit.prototb.internal.ability.file

import android.app.Application
import android.net.Uri
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.exception.mapFileDownloadException
import com.pritezo.wearkit.apis.model.gps.WKEpoFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoTimeInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoType
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.base.download.FileDownloadException
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._EpoTimeInfo
import com.pritezo.wearkit.prototb.internal.pb._LocationInfo
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import com.pritezo.wearkit.prototb.internal.singleResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Calendar
import java.util.zip.CRC32
import timber.log.Timber

/**
 * EpoUpdater.kt（GPS 辅助数据）
 *
 * 设备侧 EPO（星历）辅助数据更新。
 *
 * 核心流程：
 *   1. 检查设备是否支持 EPO（能力位 bit36）
 *   2. 非强制更新时，请求设备 EPO 时间信息判断当天是否已更新
 *   3. 获取 EPO 文件链接，下载或直接使用本地文件
 *   4. 构建 epo_gnss.bin 文件（含头部元数据 + CRC32 校验）
 *   5. 通过 OTA 通道传输 epo_gnss.bin 到设备
 *
 * epo_gnss.bin 二进制格式：
 *   ┌──────────┬──────────┬──────────┬─────────────────────┬──────────────┐
 *   │ Length   │ CRC32    │ NumFiles │ FileInfo[N] (9B ea.) │ EpoData...   │
 *   │ 4 bytes  │ 4 bytes  │ 1 byte   │ Type+Offset+Size     │ concatenated │
 *   ├──────────┴──────────┴──────────┴─────────────────────┴──────────────┤
 *   │ FileInfo[i] = Type(1B) + Offset(4B LE) + Size(4B LE)                 │
 *   └──────────────────────────────────────────────────────────────────────┘
 *
 * CRC32 计算范围：NumFiles 字段开始，到 EpoData 末尾
 */
internal class EpoUpdater(private val connector: PbConnector) {

    companion object {
        private const val TAG = "EpoUpdater"
    }

    // ================================================================
    // 基础查询
    // ================================================================

    /** 判断设备是否支持 EPO（能力位 bit36）*/
    fun supportsEpo(): Boolean {
        // Bit 36 of the device ability flags marks EPO support.
        return PbDeviceAbility.isAbilityFlagSet(
            connector.configFeature.deviceInfo.ability,
            36
        )
    }

    /** 获取 EPO 临时缓存目录 */
    private fun getEpoDirectory(): File {
        // externalCacheDir is null when external storage is unavailable, so the app cache is used
        // instead.
        val dir = connector.application.externalCacheDir
            ?: connector.application.cacheDir
            ?: throw WKFileTransferException(7)

        val epoDir = File(dir, "epo")
        if (!epoDir.exists() && !epoDir.mkdirs()) {
            throw WKFileTransferException(3)
        }
        return epoDir
    }

    // ================================================================
    // 主更新流程
    // ================================================================

    /**
     * 执行完整的 EPO 更新流程。
     *
     * @param force        false = 检查每日一次（当天已更新则以错误结束）
     * @param epoInfoSource 提供下载链接/本地文件列表的函数
     * @param locationProvider 可选：提供当前 GPS 位置，发送给设备
     */
    fun update(
        force: Boolean,
        epoInfoSource: () -> Single<Optional<WKEpoFileInfo>>,
        locationProvider: WKLocationProvider?,
    ): Observable<Int> {
        return ensureSupported()
            .andThen(requestEpoFiles(force, epoInfoSource))
            .flatMap { epoFiles ->
                setLocation(locationProvider)
                    .andThen(prepareBinFile(epoFiles))
            }
            .flatMapObservable { binFile ->
                sendFile(binFile)
            }
            .onErrorResumeNext { Observable.error(mapEpoError(it)) }
    }

    // ================================================================
    // 内部步骤（每个步骤都是一个可组合的 RxJava Single/Completable）
    // ================================================================

    /** 步骤 1：确认设备支持 EPO */
    private fun ensureSupported(): Completable = Completable.defer {
        if (!supportsEpo()) {
            Timber.tag(TAG).w("Not support")
            Completable.error(WKUnsupportedException())
        } else {
            Completable.complete()
        }
    }

    /**
     * 步骤 2：获取 EPO 文件列表。
     * force=false 时先查询设备的 EPO 时间信息，判断当天是否已更新（避免重复传输）
     */
    private fun requestEpoFiles(force: Boolean, epoInfoSource: () -> Single<Optional<WKEpoFileInfo>>): Single<List<EpoFile>> {
        // epoInfoSource() is invoked as soon as update() builds the chain, even before support is
        // checked. Only the subscription of its Single waits until this step is reached.
        val infoSingle = epoInfoSource().map {
            it.value ?: throw WKFileTransferException(6)
        }
        return if (force) {
            infoSingle.map { parseEpoFiles(it) }
        } else {
            // If the device reports an update on the current calendar day, the flow stops with
            // code 14 instead of fetching and sending files.
            requestTimeInfo().flatMap { timeInfo ->
                if (isSameDay(System.currentTimeMillis(), timeInfo.updateTimeMillis)) {
                    Timber.tag(TAG).w("Not necessary: already updated today")
                    Single.error(WKFileTransferException(14))
                } else {
                    infoSingle.map { parseEpoFiles(it) }
                }
            }
        }
    }

    private fun parseEpoFiles(info: WKEpoFileInfo): List<EpoFile> {
        // At least two URIs are required. The types list may be shorter or null, and an entry with
        // no matching type gets a null type.
        if (info.uris.size < 2) {
            Timber.tag(TAG).w("Epo files size error")
            throw WKFileTransferException(4)
        }
        return info.uris.mapIndexed { index, uri ->
            EpoFile(uri, info.types?.getOrNull(index))
        }
    }

    private class EpoFile(val uri: Uri, val type: WKEpoType?)

    fun requestTimeInfo(): Single<WKEpoTimeInfo> {
        return connector.singleResponse(ProtocolPacket(2, 107))
            .map { packet ->
                val timeInfo = _EpoTimeInfo.parseFrom(packet.data)
                WKEpoTimeInfo(
                    validTimeMillis = PbTimeUtil.secondsToDeviceMillis(timeInfo.validTime),
                    updateTimeMillis = PbTimeUtil.secondsToDeviceMillis(timeInfo.updateTime)
                )
            }
    }

    /**
     * 若 locationProvider 提供了当前位置（经纬度+SNR），发送给设备。
     * 即使失败也不阻塞后续流程（onErrorComplete）
     */
    private fun setLocation(locationProvider: WKLocationProvider?): Completable {
        if (locationProvider == null) return Completable.complete()
        return locationProvider.requestLocation()
            .flatMapCompletable { optional ->
                val location = optional.value ?: return@flatMapCompletable Completable.complete()
                val data = _LocationInfo.newBuilder()
                    .setLatitude((location.lat * 1_000_000).toInt())    // 转换为设备格式（微度）
                    .setLongitude((location.lng * 1_000_000).toInt())
                    .setSnr(location.snr)
                    .build().toByteArray()
                connector.sendPacketWithTimeout(
                    ProtocolPacket(3, 16, data)
                )
            }
            .onErrorComplete()
    }

    private fun isSameDay(aMillis: Long, bMillis: Long): Boolean {
        // An update time of 0 or less counts as never updated, so the update goes ahead.
        if (bMillis <= 0) return false
        // Both times are compared as days in the phone's default time zone.
        val a = Calendar.getInstance()
        a.timeInMillis = aMillis
        val b = Calendar.getInstance()
        b.timeInMillis = bMillis
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    private fun getApplication(): Application = connector.application

    private fun mapEpoError(e: Throwable): Throwable {
        // The module's own exceptions pass through unchanged, download failures are mapped, and
        // anything else is wrapped as code 0.
        return when (e) {
            is WKFileTransferException, is WKUnsupportedException -> e
            is FileDownloadException -> mapFileDownloadException(e)
            else -> WKFileTransferException(0, cause = e)
        }
    }

    //region Create EPO File

    /**
     * 下载（如需）并合并多个星历文件为一个 epo_gnss.bin，最后删除零散的下载临时文件。
     *
     * 生命周期管理说明：
     * - 下载成功的文件追踪在 `downloaded` 列表中，便于在任意阶段统一清理
     * - 正常结束 / buildBinFile 阶段异常：buildBinFile 已在内部处理 epo_gnss.bin 的清理，
     *   此处清理下载文件和其 .tmp 中间文件后返回 error
     * - 下载阶段异常（后续种类未创建）：doOnError 同理清理已下载文件
     */
    private fun prepareBinFile(epoFiles: List<EpoFile>): Single<File> {
        // This runs when prepareBinFile is called inside update's flatMap, not on the io
        // scheduler. A throw here becomes an error of the stream.
        val epoDir = getEpoDirectory()
        // 文件下载器，下载到 EPO 缓存目录
        val fileDownloader = FileDownloader.newInstance(epoDir, 30_000L)

        val downloaded = mutableListOf<LocalEpoFile>()

        return Observable.fromIterable(epoFiles)
            .concatMapSingle { item ->
                val url = item.uri
                if (url.scheme == "http" || url.scheme == "https") {
                    fileDownloader.download("$url", null, true)
                        .filter { it.progress == 100 }  // 等待 100% 完成事件，丢弃进度事件
                        .singleOrError()
                        .map<LocalEpoFile> {
                            val file = it.result ?: throw WKFileTransferException(6)
                            LocalEpoFile(file, item.type, downloaded = true).also(downloaded::add)
                        }
                } else {
                    // A local file is marked downloaded = false, so the cleanup never deletes the
                    // caller's own files. A URI with no path fails here with
                    // IllegalArgumentException.
                    Single.just(LocalEpoFile(File(requireNotNull(url.path)), item.type, downloaded = false))
                }
            }
            .toList()
            .map { localEpoFiles ->
                try {
                    buildBinFile(localEpoFiles, epoDir)
                } catch (e: Throwable) {
                    deleteDownloadedFiles(localEpoFiles)
                    downloaded.clear()
                    throw e
                }.also {
                    deleteDownloadedFiles(localEpoFiles)
                    downloaded.clear()
                }
            }
            .doOnError {
                deleteDownloadedFiles(downloaded)
                downloaded.clear()
            }
            .subscribeOn(Schedulers.io())
    }

    private fun deleteDownloadedFiles(files: List<LocalEpoFile>) {
        for (item in files) {
            // .tmp files are removed only for downloaded files, never for local ones.
            if (!item.downloaded) continue
            deleteQuietly(item.file)
            // 同时清理 FileDownloader 使用的 .tmp 中间文件
            deleteQuietly(File(item.file.absolutePath + ".tmp"))
        }
    }

    private fun deleteQuietly(file: File) {
        if (file.exists() && !file.delete()) {
            Timber.tag(TAG).w("Failed to delete temp file: %s", file.absolutePath)
        }
    }

    /**
     * Merges multiple EPO (Extended Prediction Orbit) files into a single binary file
     * for transfer to a wearable device.
     *
     * ## Binary File Format
     *
     * ```
     * ┌──────────────────────────────────────────────────────────────────────┐
     * │ epo_gnss.bin Layout                                                  │
     * ├──────────────────────────────────────────────────────────────────────┤
     * │ [4 bytes LE: File Length]                                            │
     * │ │── Total file size MINUS 4 (excludes the length field itself)      │
     * │                                                                      │
     * │ [4 bytes LE: CRC32] at offset 4                                      │
     * │ │── Zero placeholder written first, back-patched after all EPO data │
     * │                                                                      │
     * │ [1 byte: Number of EPO files] at offset 8                            │
     * │                                                                      │
     * │ [9 bytes per entry × numFiles: Index Entry]                          │
     * │ │── [1 byte: Type] ordinal of WKEpoType (0 if unknown)              │
     * │ │── [4 bytes LE: Offset] byte offset from file start                │
     * │ │── [4 bytes LE: Size]  EPO data size in bytes                      │
     * │                                                                      │
     * │ [N bytes: EPO data blocks]                                           │
     * │ │── Concatenated EPO data in the same order as index entries        │
     * │                                                                      │
     * │ CRC32 covers everything from offset 8 to the end of the file        │
     * └──────────────────────────────────────────────────────────────────────┘
     * ```
     */
    private fun buildBinFile(epoFiles: List<LocalEpoFile>, gpsDir: File): File {
        val size = epoFiles.size
        // Header overhead: 4 (file-length) + 4 (CRC32) + 1 (numFiles) + 9 × size (index entries)
        val headerOverhead = 9 + size * 9

        val header = ByteArray(headerOverhead)
        header[8] = size.toByte()

        // Fill in each index entry: type (1B) + offset (4B LE) + length (4B LE)
        var binarySize = headerOverhead.toLong()
        for (index in epoFiles.indices) {
            // A missing type is written as 0.
            val epoType: Int = epoFiles[index].type?.ordinal ?: 0
            val epoOffset = binarySize
            val epoLength = epoFiles[index].file.length()

            val entryBase = 9 + index * 9
            header[entryBase] = epoType.toByte()
            writeLittleEndian(header, entryBase + 1, epoOffset.toInt())
            writeLittleEndian(header, entryBase + 5, epoLength.toInt())

            binarySize += epoLength
        }

        // File-length field: total size minus the 4-byte length field itself
        writeLittleEndian(header, 0, (binarySize - 4).toInt())

        val targetFile = File(gpsDir, "epo_gnss.bin")
        if (!gpsDir.exists()) {
            gpsDir.mkdirs()
        }

        try {
            // The CRC slot at bytes 4..7 stays zero in the header array and is left out of the
            // range. The CRC is fed the index first and then each data chunk, in the same order as
            // the bytes are written.
            val crc32 = CRC32()
            // CRC covers: numFiles byte + all index entries + all EPO data
            // [8 … 8 + 1 + size*9) of the header, then the EPO data
            val crcCoveredRangeLength = 1 + size * 9
            crc32.update(header, 8, crcCoveredRangeLength)

            FileOutputStream(targetFile).use { fileOut ->
                // Write header (includes CRC placeholder — bytes at offset 4 are 0 for now)
                fileOut.write(header)

                val copyBuffer = ByteArray(8 * 1024)
                for (item in epoFiles) {
                    FileInputStream(item.file).use { fileIn ->
                        var bytesRead: Int
                        // read returns -1 only at end of stream, so a 0-byte read simply loops
                        // again.
                        while (fileIn.read(copyBuffer).also { bytesRead = it } >= 0) {
                            fileOut.write(copyBuffer, 0, bytesRead)
                            crc32.update(copyBuffer, 0, bytesRead)
                        }
                    }
                }
            }

            // Back-patch the CRC32 into the reserved 4-byte slot at offset 4
            val crcBytes = ByteArray(4)
            // CRC32.value is a Long in the range 0..2^32-1, and toInt keeps exactly the low 32
            // bits needed for the field.
            writeLittleEndian(crcBytes, 0, crc32.value.toInt())
            // The patch happens after the output stream has been closed by use, so every data byte
            // is on disk before the CRC is written.
            RandomAccessFile(targetFile, "rw").use { raf ->
                raf.seek(4L)
                raf.write(crcBytes)
            }

            return targetFile
        } catch (e: Exception) {
            deleteQuietly(targetFile)
            throw e
        }
    }

    private class LocalEpoFile(val file: File, val type: WKEpoType?, val downloaded: Boolean)

    //endregion


    //region Send

    /**
     * 通过 OTA 通道（EPO 类型）将 epo_gnss.bin 发送到设备。
     * 发送结束后删除本地文件（doFinally）。
     */
    private fun sendFile(file: File): Observable<Int> {
        return connector.otaManager.transferFile(Uri.fromFile(file), OtaSendProcess.Type.EPO)
            .doFinally { deleteQuietly(file) }
    }

    //endregion

    // ================================================================
    // 内部工具
    // ================================================================

    private fun writeLittleEndian(array: ByteArray, offset: Int, value: Int) {
        // This writes the low byte first, so 0x12345678 is stored as 78 56 34 12.
        array[offset] = (value and 0xFF).toByte()
        array[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        array[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        array[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }
}
