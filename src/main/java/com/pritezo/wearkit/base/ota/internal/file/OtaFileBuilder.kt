/*
 * Packs content into an OTA file whose first 1024 bytes are an OtaFileHeader with one item
 * describing that content. createOtaFile streams a content Uri into a timestamp-named .bin file in
 * the first external cache directory, and packContent does the same in memory; both build the
 * header through createHeader. updateItemHeader rewrites the first item's name and index inside an
 * already packed byte array.
 */
package com.pritezo.wearkit.base.ota.internal.file

import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.base.ota.OtaFileType
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.CRCUtil
import com.pritezo.wearkit.base.utils.FileUtil
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object OtaFileBuilder {

    /**
     * The content sits right after the header, so the item offset is HEADER_BYTES_SIZE and
     * allLength adds that to the content size. For example, 5000 content bytes give allLength 6024
     * and offset 1024. productId, packType, storageAddr and version are fixed values.
     */
    fun createHeader(fileSize: Int, allCrc: Int, fileType: Int, name: String, index: Int) =
        OtaFileHeader(
            productId = 0,
            allLength = OtaFileHeader.HEADER_BYTES_SIZE + fileSize,
            allCrc = allCrc,
            items = listOf(
                OtaItemInfo(
                    fileType = fileType,
                    packType = 2,
                    index = index,
                    size = fileSize,
                    offset = OtaFileHeader.HEADER_BYTES_SIZE,
                    storageAddr = 0,
                    version = 1,
                    name = name
                )
            )
        )

    /**
     * Returns ota file(the content with a header)
     *
     * @param inputFile Content uri
     * @param fileType
     * @param name
     * @param index
     */
    @Throws(IOException::class)
    fun createOtaFile(
        context: Context,
        inputFile: Uri,
        @OtaFileType fileType: Int,
        name: String? = null,
        index: Int? = null
    ): File? {

        val resultFile = createResultFile(context)
        // An existing file with the same timestamp name is removed first. Failing to remove it, or
        // having no cache directory, raises IOException.
        if (resultFile == null || (resultFile.exists() && !resultFile.delete())) {
            throw IOException("create result file fail")
        }

        var length = 0
        var crc = 0

        RandomAccessFile(resultFile, "rw").use { raf ->
            val buffer = ByteArray(4096)
            // The header needs the total length and CRC, which are only known after the copy. So
            // the first 1024 bytes are skipped now and filled in at the end.
            raf.seek(OtaFileHeader.HEADER_BYTES_SIZE.toLong())

            context.contentResolver.openInputStream(inputFile).use { inputStream ->

                if (inputStream == null) throw IOException()
                while (true) {
                    val readLen = inputStream.read(buffer)
                    if (readLen == -1) break
                    length += readLen
                    // The running CRC is passed back in as the seed for each chunk, so it covers
                    // every content byte but not the header.
                    crc = CRCUtil.calcCrc16(crc, buffer, 0, readLen)
                    raf.write(buffer, 0, readLen)
                }
            }

            val fileName = resolveFileName(context, inputFile, name)
            raf.seek(0)
            raf.write(createHeader(length, crc, fileType, fileName, index ?: 0).encode())
        }
        return resultFile
    }

    fun resolveFileName(context: Context, uri: Uri, name: String?): String {
        // A null or empty name falls back to the Uri's file name, and to "unknown" when that
        // cannot be resolved.
        return if (!name.isNullOrEmpty()) {
            Timber.i("createOtaFile of file=$name")
            name
        } else {
            FileUtil.getFileNameFromUri(context, uri).run {
                val fileName = this ?: "unknown"
                Timber.i("createOtaFile of file=$fileName")
                fileName
            }
        }
    }

    /**
     * Returns ota file packed content with a header
     *
     * @param content
     * @param fileType
     * @param name
     * @param index
     */
    fun packContent(
        content: ByteArray,
        @OtaFileType fileType: Int,
        name: String,
        index: Int? = null
    ): ByteArray = BytesUtil.merge(
        createHeader(content.size, CRCUtil.calcCrc16(content), fileType, name, index ?: 0).encode(),
        content
    )

    fun getExternalCacheDir(context: Context): File? {
        val dirs = ContextCompat.getExternalCacheDirs(context)
        // Only the first external cache directory is used, and it is created if missing. null is
        // returned when there is no such directory or creating it fails.
        return dirs.firstOrNull()?.run {
            if (this.exists() || this.mkdirs()) this else null
        }
    }

    fun getTimestampSuffix(): String {
        val timestamp = System.currentTimeMillis()
        // 格式：_yyyyMMdd_HHmmssSSS
        val formatter = SimpleDateFormat("_yyyyMMdd_HHmmssSSS", Locale.US)
        return formatter.format(Date(timestamp))
    }

    fun createResultFile(context: Context): File? {
        val cacheDir = getExternalCacheDir(context)
        if (cacheDir == null) {
            return null
        }
        val timestampSuffix = getTimestampSuffix()
        return File(cacheDir, "${timestampSuffix}.bin")
    }

    /**
     * 修改文件头里文件信息
     * @param header 文件头
     * @param fileName 文件名
     * @param fileIndex 文件位置索引
     */
    fun updateItemHeader(
        bytes: ByteArray,
        header: OtaFileHeader,
        fileName: String?,
        fileIndex: Int?
    ): OtaFileHeader {
        // header must have at least one item, or first() throws. bytes must be at least 1024 long
        // for the arraycopy below.
        val item = header.items.first()

        // A null or empty fileName keeps the current name, and a null fileIndex keeps the current
        // index. When nothing changes, the same header is returned and bytes is left untouched.
        val newFileName = fileName?.run { this.ifEmpty { null } } ?: item.name
        val newFileIndex = fileIndex ?: item.index

        if (newFileName == item.name && newFileIndex == item.index) return header

        // allLength and allCrc are copied unchanged because the CRC covers only the content and
        // only the header region is rewritten. Items after the first are kept as they were.
        val newHeader = OtaFileHeader(
            protocolVersion = header.protocolVersion,
            productId = header.productId,
            allLength = header.allLength,
            allCrc = header.allCrc,
            compressType = header.compressType,
            items = listOf(
                OtaItemInfo(
                    fileType = item.fileType,
                    packType = item.packType,
                    index = newFileIndex,
                    size = item.size,
                    offset = item.offset,
                    storageAddr = item.storageAddr,
                    version = item.version,
                    name = newFileName
                )
            ) + header.items.drop(1)
        )

        val pack = newHeader.encode()
        System.arraycopy(pack, 0, bytes, 0, pack.size)

        return newHeader
    }
}
