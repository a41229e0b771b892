/*
 * Builds device update package files by copying a header template from the app assets and then the
 * payload data into one output file, and then patching length, type-id and checksum fields at
 * fixed offsets. Each public create method gets or deletes its output file, then calls
 * writeDfuFile or mergeHeaderFile to lay down the header and data, and then writeMpHeader or
 * writeTpHeader. The header patching has to come after the copy, because the lengths it writes are
 * counted while copying. In TP mode, music and map packages also get an item name from
 * writeTpItemName. A Disposable is checked as the cancel signal at set points.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.pritezo.fitcloud.sdk.v2.features.builtin.GpsHotStartFeature
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import com.pritezo.fitcloud.sdk.v2.utils.dial.GUIWriter
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.fileNameMaxBytes
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.zip.CRC32

internal object DfuFileHelper {

    /**
     * Cap, in UTF-8 bytes, on the item name that writeTpItemName stores; music names are also cut
     * to this size before that call.
     */
    private const val MAX_NAME_BYTES = 64

    /**
     * These are one-byte OTA type ids, written into the type-id field of the header.
     */
    private const val MUSIC_FILE_TYPE: Byte = 0x17
    private const val MAP_FILE_TYPE: Byte = 0x19

    @Throws(IOException::class)
    fun createMusicFile(context: Context, inFile: File, isTpOta: Boolean): File {
        val resultFile = Util.generateCacheBinFile(context)
        // The cache file may be null. An existing file is deleted because writeDfuFile opens it
        // with RandomAccessFile, which does not truncate, so bytes from a longer earlier file
        // would otherwise stay at the end.
        if (resultFile == null || resultFile.exists() && !resultFile.delete()) {
            throw IOException("create result file fail")
        }
        writeDfuFile(context, resultFile, inFile, byteArrayOf(MUSIC_FILE_TYPE), isTpOta)
        if (isTpOta) {
            // The name is cut to MAX_NAME_BYTES here and capped again inside writeTpItemName.
            writeTpItemName(resultFile, inFile.name.fileNameMaxBytes(MAX_NAME_BYTES))
        }
        return resultFile
    }

    @Throws(IOException::class)
    fun createMapFile(context: Context, inFile: File, isTpOta: Boolean, destName: String = inFile.name): File {
        val resultFile = Util.generateCacheBinFile(context)
        if (resultFile == null || resultFile.exists() && !resultFile.delete()) {
            throw IOException("create result file fail")
        }
        writeDfuFile(context, resultFile, inFile, byteArrayOf(MAP_FILE_TYPE), isTpOta)
        if (isTpOta) {
            // destName is only cut to MAX_NAME_BYTES inside writeTpItemName, not here.
            writeTpItemName(resultFile, destName)
        }
        return resultFile
    }

    @Throws(IOException::class)
    fun createContactImageFile(context: Context, inFile: File, isTpOta: Boolean): File {
        val resultFile = Util.generateCacheBinFile(context)
        if (resultFile == null || resultFile.exists() && !resultFile.delete()) {
            throw IOException("create result file fail")
        }
        // Contact images use type byte 20 and get no item name, even in TP mode.
        writeDfuFile(
            context,
            resultFile,
            inFile,
            byteArrayOf(20),
            isTpOta
        )
        return resultFile
    }

    fun createSpeechAigcDfuFile(context: Context, inFile: File, isTpOta: Boolean): File {
        val resultFile = Util.generateCacheBinFile(context)
        if (resultFile == null || resultFile.exists() && !resultFile.delete()) {
            throw IOException("create result file fail")
        }
        // Speech packages follow the same flow with type byte 18 and no item name.
        writeDfuFile(
            context,
            resultFile,
            inFile,
            byteArrayOf(18),
            isTpOta
        )
        return resultFile
    }

    @Throws(IOException::class, CancellationException::class)
    fun createLogoDfuFile(
        context: Context,
        logoFile: File,
        outputFile: File? = null,
        cancelSignal: Disposable? = null
    ): File {
        // A caller-supplied outputFile is also deleted first if it exists.
        val result = outputFile ?: Util.generateCacheBinFile(context)
        if (result == null || result.exists() && !result.delete()) {
            throw IOException("create result file fail")
        }
        // mergeHeaderFile always uses header.bin, so logo packages always get the MP header
        // layout.
        val dataLength = mergeHeaderFile(context, listOf(Uri.fromFile(logoFile)), result, cancelSignal)
        // mergeHeaderFile only stops its loop when disposed, so this check turns an early stop
        // into an exception before the header is patched with a partial length.
        if (cancelSignal?.isDisposed == true) {
            throw CancellationException()
        }
        writeMpHeader(result, dataLength, byteArrayOf(0xBF.toByte(), 0x27.toByte()))
        return result
    }

    @Throws(IOException::class, CancellationException::class)
    fun createEpoDfuFile(
        context: Context,
        epoUris: List<Uri>,
        outputFile: File? = null,
        cancelSignal: Disposable? = null
    ): File {
        val result = outputFile ?: Util.generateCacheBinFile(context)
        if (result == null || result.exists() && !result.delete()) {
            throw IOException("create result file fail")
        }
        val dataLength = mergeHeaderFile(context, epoUris, result, cancelSignal)
        if (cancelSignal?.isDisposed == true) {
            throw CancellationException()
        }
        writeMpHeader(result, dataLength, byteArrayOf(0xE9.toByte(), 0x27.toByte()))
        return result
    }

    @Throws(IOException::class, CancellationException::class)
    fun createGnssEpoDfuFile(
        context: Context,
        epoInfos: List<GpsHotStartFeature.EpoSource>,
        outputFile: File? = null,
        cancelSignal: Disposable? = null,
        isTpOta: Boolean = false
    ): File {
        val result = outputFile ?: Util.generateCacheBinFile(context)
        if (result == null || result.exists() && !result.delete()) {
            throw IOException("create result file fail")
        }
        // GNSS data is first packed into an intermediate container in a temp file, and that file
        // is then wrapped by writeDfuFile like any single payload.
        val tmpFile = File.createTempFile("merged", ".tmp")
        val fos = FileOutputStream(tmpFile)
        try {
        val buf = ByteArray(4096)
        // Container layout: a 4-byte total length, a 4-byte CRC32, a 1-byte count, then 9 bytes
        // per source (type, offset, length). With two sources the table ends at byte 27.
        val headLength = 9 + epoInfos.size * 9
        val head = ByteArray(headLength)
        val crc32 = CRC32()
        var offset = 0L

        // Zeros are written as placeholders for the total length and the CRC. Both are overwritten
        // at the end, once the values are known.
        fos.write(head, 0, 4)
        fos.write(head, 4, 4)

        // The source count fits in a single byte.
        head[8] = epoInfos.size.toByte()

        for ((i, epo) in epoInfos.withIndex()) {
            // A null type is stored as 0; otherwise the enum ordinal is stored.
            val type = epo.type?.ordinal ?: 0
            // Offsets count from the start of the container, table included. With sources of 100
            // and 200 bytes and headLength 27, they land at 27 and 127.
            val fileOffset = headLength + offset
            val offsetBytes = BytesUtil.int2Bytes(fileOffset.toInt(), false)
            // Lengths come from File via toFile, which accepts only file-scheme URIs, while the
            // bytes are later read through the content resolver.
            val fileLength = epo.uri.toFile().length()
            val fileLengthBytes = BytesUtil.int2Bytes(fileLength.toInt(), false)
            offset += fileLength

            Timber.i("type = $type  fileLength = $fileLength  offset = $fileOffset")

            head[9 + i * 9] = type.toByte()
            head[9 + i * 9 + 1] = offsetBytes[0]
            head[9 + i * 9 + 2] = offsetBytes[1]
            head[9 + i * 9 + 3] = offsetBytes[2]
            head[9 + i * 9 + 4] = offsetBytes[3]
            head[9 + i * 9 + 5] = fileLengthBytes[0]
            head[9 + i * 9 + 6] = fileLengthBytes[1]
            head[9 + i * 9 + 7] = fileLengthBytes[2]
            head[9 + i * 9 + 8] = fileLengthBytes[3]
        }

        val totalLength = headLength + offset
        // The stored total leaves out the 4-byte length field itself. For sources of 100 and 200
        // bytes: 27 + 300 = 327, stored as 323.
        val totalLengthBytes = BytesUtil.int2Bytes((totalLength - 4).toInt(), false)

        // The CRC32 starts at the count byte. It covers the table and all payload bytes, but not
        // the length and CRC fields.
        crc32.update(head, 8, headLength - 8)
        fos.write(head, 8, headLength - 8)

        for (epo in epoInfos) {
            val read = context.contentResolver.openInputStream(epo.uri)?.use { inputStream ->
                while (true) {
                    val len = inputStream.read(buf)
                    if (len == -1) {
                        break
                    } else {
                        fos.write(buf, 0, len)
                        crc32.update(buf, 0, len)
                    }
                }
                true
            } ?: false
            // A null stream counts as a failure. The catch below then closes the stream and
            // deletes the temp file.
            if (!read) {
                throw IOException()
            }
        }
        // Moving the channel back to 0 makes the next writes overwrite the placeholder bytes
        // instead of appending.
        fos.channel.position(0)
        fos.write(totalLengthBytes)
        fos.write(BytesUtil.int2Bytes(crc32.value.toInt(), false))
        Timber.i("totalLength = ${totalLength - 4}  crc32 = ${crc32.value.toInt()}")
        fos.close()
        } catch (e: Throwable) {
            fos.close()
            tmpFile.delete()
            throw e
        }

        // Cancellation is checked only after the whole container is written, never during the copy
        // loop.
        if (cancelSignal?.isDisposed == true) {
            tmpFile.delete()
            throw CancellationException()
        }
        // TP packages use the single type byte 0x11; MP packages reuse the two-byte id from
        // createEpoDfuFile.
        val fileType = if (isTpOta) {
            byteArrayOf(0x11)
        } else {
            byteArrayOf(0xE9.toByte(), 0x27.toByte())
        }
        // writeDfuFile does not take the cancel signal, so wrapping cannot be cancelled.
        writeDfuFile(context, result, tmpFile, fileType, isTpOta)
        tmpFile.delete()
        Timber.i("createEphDfuFile success${result.path}")
        return result
    }

    /**
     * Writes header.bin followed by the contents of [sourceUris] into [outputFile].
     * Returns the length of the merged sources, excluding the header.
     */
    @Throws(IOException::class)
    fun mergeHeaderFile(
        context: Context, sourceUris: List<Uri>, outputFile: File, cancelSignal: Disposable? = null
    ): Long {
        // The same buffer is reused for the header and for every source.
        val buf = ByteArray(4096)
        var readBytes: Int
        var totalLength = 0L
        var fileSize = 0L
        FileOutputStream(outputFile).use {
            //header.bin
            context.assets.open("header.bin").use { inputStream ->
                while (true) {
                    readBytes = inputStream.read(buf)
                    if (readBytes == -1) {
                        break
                    } else {
                        // totalLength counts header bytes only for the log; the returned fileSize
                        // counts only source bytes.
                        totalLength += readBytes
                        it.write(buf, 0, readBytes)
                    }
                }
                Timber.i("merge header.bin length:%d", totalLength)
            }

            for (filePath in sourceUris) {
                // Disposal is checked before each source, not inside a copy. Breaking out leaves
                // the sources merged so far and returns their length.
                if (cancelSignal?.isDisposed == true) {
                    Timber.i("merge canceled")
                    break
                }

                // A source whose stream cannot be opened fails the whole merge with IOException.
                context.contentResolver.openInputStream(filePath)?.use { inputStream ->
                    while (true) {
                        readBytes = inputStream.read(buf)
                        if (readBytes == -1) {
                            break
                        } else {
                            fileSize += readBytes
                            it.write(buf, 0, readBytes)
                        }
                    }
                } ?: throw IOException()
            }
            it.flush()
            Timber.i("merge files length:%d", fileSize)
        }
        return fileSize
    }

    @Throws(IOException::class, CancellationException::class)
    private fun writeDfuFile(context: Context, resultFile: File, inFile: File, fileType: ByteArray, isTpOta: Boolean) {
        // RandomAccessFile writes are unbuffered, so the second handle opened by the header
        // writers sees all copied bytes while this one is still open.
        RandomAccessFile(resultFile, "rw").use { raf ->
            val buf = ByteArray(4096)
            var readBytes: Int
            var totalLength = 0L

            //header.bin
            context.assets.open(if (isTpOta) "header_tp.bin" else "header.bin").use { inputStream ->
                while (true) {
                    readBytes = inputStream.read(buf)
                    if (readBytes == -1) {
                        break
                    } else {
                        totalLength += readBytes
                        raf.write(buf, 0, readBytes)
                    }
                }
                Timber.i("merge header.bin length:%d", totalLength)
            }

            // Only payload bytes are counted, so the lengths patched later exclude the template.
            var fileSize = 0L
            // The input file is read through the content resolver using its file URI.
            context.contentResolver.openInputStream(inFile.toUri())?.use { inputStream ->
                while (true) {
                    readBytes = inputStream.read(buf)
                    if (readBytes == -1) {
                        break
                    } else {
                        fileSize += readBytes
                        raf.write(buf, 0, readBytes)
                    }
                }
            } ?: throw IOException()
            if (isTpOta) {
                writeTpHeader(resultFile, fileSize, fileType)
            } else {
                writeMpHeader(resultFile, fileSize, fileType)
            }
        }
    }

    @Throws(IOException::class)
    private fun writeMpHeader(resultFile: File, dataLength: Long, bytesOfOtaFileType: ByteArray) {
        // Offsets are fixed positions inside the header.bin template.
        val SPEED_DATA_TYPE_OFFSET = 61
        // Every field is patched through this one handle, and the dial writer's CRC routine runs
        // last, after all the fields are in place.
        RandomAccessFile(resultFile, "rw").use {
            //Total
            var offset = 50L
            // The total is 1024 plus the data length; 5000 data bytes give 6024.
            val totalLength = BytesUtil.int2Bytes((1024 + dataLength).toInt(), false)

            it.seek(offset)
            it.write(totalLength)
            // The same total is written again at offset 66.
            offset += 16

            it.seek(offset)
            it.write(totalLength)
            Timber.i("Write OTA header length:%s", BytesUtil.bytes2HexStr(totalLength))

            //OTA type id
            offset = SPEED_DATA_TYPE_OFFSET.toLong()
            it.seek(offset)
            it.write(bytesOfOtaFileType)
            // The type id is written at 61 and again at 516 (61 + 455).
            offset += 455
            it.seek(offset)
            it.write(bytesOfOtaFileType)

            //Data length
            offset += 4
            val dataBytes = BytesUtil.int2Bytes(dataLength.toInt(), false)
            it.seek(offset)
            it.write(dataBytes)
            Timber.i("Write MP header length:%s", BytesUtil.bytes2HexStr(dataBytes))

            //Update CRC16
            DialWriter.check_crc16(it)
        }
    }

    @Throws(IOException::class)
    private fun writeTpHeader(resultFile: File, fileLen: Long, bytesOfOtaFileType: ByteArray) {
        // Offsets are fixed positions inside the header_tp.bin template, and the CRC routine runs
        // after the fields are written.
        RandomAccessFile(resultFile, "rw").use {
            //Total Len
            var offset = 12L
            // Total length (1024 plus data) is written at offset 12.
            val totalLength = BytesUtil.int2Bytes((1024 + fileLen).toInt(), false)
            it.seek(offset)
            it.write(totalLength)
            Timber.i("Write OTA header length:%s", BytesUtil.bytes2HexStr(totalLength))
            //OTA type id
            offset += 21L
            it.seek(offset)
            it.write(bytesOfOtaFileType)
            //Data length
            offset += 7
            val dataBytes = BytesUtil.int2Bytes(fileLen.toInt(), false)
            it.seek(offset)
            it.write(dataBytes)
            Timber.i("Write MP header length:%s", BytesUtil.bytes2HexStr(dataBytes))
            //crc16
            GUIWriter.check_crc16_568x(it)
        }

    }

    @Throws(IOException::class)
    private fun writeTpItemName(file: File, fileName: String) {
        RandomAccessFile(file, "rw").use { raf ->
            var fileName = fileName.toByteArray(Charsets.UTF_8)

            // The UTF-8 bytes are cut to 64 if longer, even if that splits a multi-byte character.
            if (fileName.size > MAX_NAME_BYTES) {
                fileName = fileName.copyOf(MAX_NAME_BYTES)
            }

            var alignedNameLen = fileName.size
            // The name length is rounded up to a multiple of 4: a 10-byte name becomes 12, giving
            // itemLen 36.
            alignedNameLen = (alignedNameLen + 3) / 4 * 4

            val itemLen = 24 + alignedNameLen

            // The two bytes at offsets 16 and 17 of the header are read here so they can be copied
            // into the item record at 54 and 55.
            raf.seek(16L)
            val highByte = raf.read()
            val lowByte = raf.read()

            raf.seek(32L)
            // write(Int) stores only the low byte. itemLen is at most 24 + 64 = 88, so it fits.
            raf.write(itemLen)

            raf.seek(48L + 2L)
            // The real name length, not the aligned one, is stored as one byte at offset 50.
            raf.write(fileName.size)

            raf.seek(48L + 6L)
            raf.write(highByte)
            raf.write(lowByte)

            raf.seek(48L + 8L)
            // The name starts at offset 56, and the loop below pads it with zeros up to the
            // aligned length.
            raf.write(fileName)

            for (i in fileName.size until alignedNameLen) {
                raf.write(0)
            }

            Timber.i("Write TP item: itemLen=$itemLen, nameLen=${fileName.size}, alignedNameLen=$alignedNameLen")
        }
    }
}
