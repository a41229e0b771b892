/*
 * Builds a device logo file from a boot logo and an optional shutdown logo, then passes it to
 * DfuFileHelper for packaging. execute parses each source with PaletteParser into palette-indexed
 * frames. It then writes a temp file through one RandomAccessFile: a 32-byte header, one 12-byte
 * index entry per frame, and for each frame a row address table, an RGB565 palette and
 * RLE-compressed rows, ending with a four-byte marker. Offsets are worked out as writing goes on,
 * so the header, which needs the final end address, is written last at position 0. writePalette,
 * writeColorIndexes and encodeRle all reuse one 64 KiB scratch buffer owned by execute.
 */
package com.pritezo.fitcloud.sdk.v2.utils.logo

import android.content.Context
import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.fitcloud.sdk.v2.utils.Util
import com.pritezo.fitcloud.sdk.v2.utils.palette.ImageData
import com.pritezo.fitcloud.sdk.v2.utils.palette.PaletteData
import com.pritezo.fitcloud.sdk.v2.utils.palette.PaletteParser
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

class LogoWriter(
    val context: Context,
    val shape: FcShape,
    bootLogoUri: Uri?,
    shutdownLogoUri: Uri?,
    private val outputFile: File?
) {
    /**
     * Never null: when only a shutdown URI is given, it is used here as the boot logo.
     */
    private val bootLogoUri: Uri
    /**
     * Null when no shutdown URI was given, or when it was moved into bootLogoUri or equals it, so
     * the same picture is never written twice.
     */
    private val shutdownLogoUri: Uri?

    init {
        // At least one source is required; otherwise construction fails with
        // IllegalArgumentException.
        if (bootLogoUri == null && shutdownLogoUri == null) {
            throw IllegalArgumentException("bootLogoUri and shutdownLogoUri set at least one")
        }
        this.bootLogoUri = bootLogoUri ?: shutdownLogoUri!!
        this.shutdownLogoUri = if (this.bootLogoUri == shutdownLogoUri) null else shutdownLogoUri
    }

    /**
     * Writes the palette at the file's current position: a 4-byte header whose first two bytes are
     * the colour count, little-endian, then two bytes per colour. Returns the number of bytes
     * written, which the caller adds to its running offset.
     */
    private fun writePalette(file: RandomAccessFile, temp: ByteArray, palette: IntArray): Long {
        val len = palette.size
        temp[0] = (len and 0xFF).toByte()
        temp[1] = (len shr 8 and 0xFF).toByte()
        temp[2] = 0
        temp[3] = 0
        for (i in palette.indices) {
            val c = palette[i]
            // Packs 0xRRGGBB into big-endian RGB565: the first byte holds 5 red bits and the top 3
            // green bits, the second the next 3 green bits and 5 blue bits. For example, 0xFF0000
            // gives 0xF8 0x00.
            val r = c shr 16 and 0xF8
            val g = c shr 8 and 0xFF
            val b = c and 0xFF
            temp[4 + i * 2 + 0] = (r or (g shr 5)).toByte()
            temp[4 + i * 2 + 1] = (b shr 3 or (g shl 3 and 0xE0)).toByte()
        }
        val size = (4 + len * 2).toLong()
        file.write(temp, 0, size.toInt())
        Timber.tag(TAG).i("写入调色板数据->%s", BytesUtil.bytes2HexStr(temp, 0, size.toInt()))
        return size
    }

    /**
     * Throws IOException when the temp file can't be prepared; any exception from parsing or
     * writing is logged and rethrown. cancelSignal is only passed on to DfuFileHelper.
     */
    @Throws(IOException::class, CancellationException::class)
    fun execute(cancelSignal: Disposable?): File {
        val tempFile = Util.generateCacheBinFile(context)
        // Any old file is deleted first because RandomAccessFile in "rw" mode does not truncate,
        // so stale bytes past the new end would remain.
        if (tempFile == null || tempFile.exists() && !tempFile.delete()) {
            throw IOException("create temp file fail")
        }
        try {
            val poweronData = PaletteParser.parse(context, bootLogoUri, shape)
            Timber.tag(TAG).i(
                "开机logo, width:%d height:%d frameCount:%d frameDelay:%d",
                poweronData.width,
                poweronData.height,
                poweronData.frameCount,
                poweronData.frameDelay
            )

            var poweroffData: ImageData? = null
            shutdownLogoUri?.let {
                poweroffData = PaletteParser.parse(context, it, shape)
                Timber.tag(TAG).i(
                    "关机logo, width:%d height:%d frameCount:%d frameDelay:%d",
                    poweroffData!!.width,
                    poweroffData!!.height,
                    poweroffData!!.frameCount,
                    poweroffData!!.frameDelay
                )
            }

            // Boot frames come first in the file, then shutdown frames; the loop below relies on
            // this order to choose the source for frame i.
            val picCount = (if (poweroffData == null) poweronData.frameCount else poweronData.frameCount + poweroffData!!.frameCount)
            var delay: Int
            // A single-frame logo has no animation, so the other logo's delay is used. When both
            // are animated, the shorter delay is kept.
            delay = if (poweroffData == null) {
                poweronData.frameDelay
            } else {
                if (poweronData.frameCount == 1) {
                    poweroffData!!.frameDelay
                } else if (poweroffData!!.frameCount == 1) {
                    poweronData.frameDelay
                } else {
                    min(poweronData.frameDelay, poweroffData!!.frameDelay)
                }
            }

            // 32 bytes file header followed by 12 bytes index info per image
            val imageDataStart = (32 + 12 * picCount).toLong()
            // Running file offset where the next frame's data starts. For example, two frames give
            // 32 + 2 * 12 = 56.
            var dataOffset = imageDataStart
            RandomAccessFile(tempFile, "rw").use { raf ->

                val temp = ByteArray(64 * 1024)

                // Each frame is written in full, including its index entry, before the next one
                // starts, because its start offset depends on the previous frame's end.
                for (i in 0 until picCount) {
                    val data: PaletteData
                    var width: Int
                    var height: Int
                    if (i < poweronData.frameCount) {
                        width = poweronData.width
                        height = poweronData.height
                        data = poweronData.palettes[i]
                    } else {
                        width = poweroffData!!.width
                        height = poweroffData!!.height
                        data = poweroffData!!.palettes[i - poweronData.frameCount]
                    }

                    // Write image index data
                    temp[0] = (i and 0xFF).toByte()
                    temp[1] = (i shr 8 and 0xFF).toByte()
                    // Fixed per-entry values, written as given.
                    temp[2] = 0x08
                    temp[3] = 0x03

                    temp[4] = (width and 0xFF).toByte()
                    temp[5] = (width shr 8 and 0xFF).toByte()
                    temp[6] = (height and 0xFF).toByte()
                    temp[7] = (height shr 8 and 0xFF).toByte()

                    temp[8] = (dataOffset and 0xFF).toByte()
                    temp[9] = (dataOffset shr 8 and 0xFF).toByte()
                    temp[10] = (dataOffset shr 16 and 0xFF).toByte()
                    temp[11] = (dataOffset shr 24 and 0xFF).toByte()
                    raf.seek((32 + i * 12).toLong())
                    raf.write(temp, 0, 12)
                    Timber.tag(TAG).i("写入图片 %d 索引信息->%s", i, BytesUtil.bytes2HexStr(temp, 0, 12))

                    // The row address table comes first, the palette follows it
                    val rowCount = height + 1
                    // Leaves room for height + 1 four-byte row addresses before the palette. For
                    // example, height 10 at offset 56 reserves 44 bytes, so the palette starts at
                    // 100.
                    var rowOffset = dataOffset + rowCount * 4
                    raf.seek(rowOffset)
                    rowOffset += writePalette(raf, temp, data.palette)

                    // Multiple of 4 is required
                    if (rowOffset % 4 != 0L) {
                        // Rounds up, for example 137 to 140.
                        rowOffset += 4 - rowOffset % 4
                    }

                    // Write image
                    for (index in 0..rowCount) {
                        // Entries 0 to height - 1 point to each row's compressed data. The final
                        // entry, index == height, holds the end offset of the frame's data, which
                        // is why the table has height + 1 slots.
                        temp[0] = (rowOffset and 0xFF).toByte()
                        temp[1] = (rowOffset shr 8 and 0xFF).toByte()
                        temp[2] = (rowOffset shr 16 and 0xFF).toByte()
                        temp[3] = (rowOffset shr 24 and 0xFF).toByte()
                        // Each address is seeked to and written separately because the table lies
                        // before the row data, which the file position otherwise follows.
                        raf.seek(dataOffset + index * 4)
                        raf.write(temp, 0, 4)
                        Timber.tag(TAG).i("写入图片数据第 %d 行 索引地址->%s", index, BytesUtil.bytes2HexStr(temp, 0, 4))

                        if (index == height) {
                            break
                        }
                        raf.seek(rowOffset)

                        // Compresses and writes the row of width colour indexes that starts at
                        // index * width in the frame's flat index array.
                        val array = writeColorIndexes(
                            raf,
                            temp,
                            data.colorIndexes,
                            index * width,
                            width
                        )
                        rowOffset += array
                        // Multiple of 4 is required
                        if (rowOffset % 4 != 0L) {
                            rowOffset += 4 - rowOffset % 4
                        }
                    }
                    // The next frame begins at the padded end of this one, which is also the value
                    // in this frame's last row-table entry.
                    dataOffset = rowOffset
                }

                // Write flash image end identification 0x54, 0x42, 0x55, 0x49 'TBUI'
                temp[0] = 0x54.toByte()
                temp[1] = 0x42.toByte()
                temp[2] = 0x55.toByte()
                temp[3] = 0x49.toByte()
                raf.seek(dataOffset)
                raf.write(temp, 0, 4)
                Timber.tag(TAG).i("写入文件尾->%s", BytesUtil.bytes2HexStr(temp, 0, 4))

                // Write file header
                temp[4] = 0x01.toByte()
                temp[5] = 0x00.toByte()
                temp[6] = 0x00.toByte()
                temp[7] = 0x00.toByte()

                temp[8] = 0x00.toByte()
                temp[9] = 0x00.toByte()
                temp[10] = 0x00.toByte()
                temp[11] = 0x00.toByte()

                // End address of the image data
                temp[12] = (dataOffset and 0xFF).toByte()
                // Points at the end marker, so it excludes the marker's own four bytes.
                temp[13] = (dataOffset shr 8 and 0xFF).toByte()
                temp[14] = (dataOffset shr 16 and 0xFF).toByte()
                temp[15] = (dataOffset shr 24 and 0xFF).toByte()

                // Image index starting address
                temp[16] = 0x20.toByte()
                // 0x20 = 32, where the first 12-byte index entry starts, right after this header.
                temp[17] = 0x00.toByte()
                temp[18] = 0x00.toByte()
                temp[19] = 0x00.toByte()

                // Frame counts and frame delay
                temp[20] = poweronData.frameCount.toByte()
                // Both counts are written as one byte each, so they are truncated above 255.
                temp[21] = (if (null == poweroffData) 0 else poweroffData!!.frameCount).toByte()
                // The delay is stored in units of 20, with a minimum of 1. For example, 100 gives
                // 5 and 10 gives 1 rather than 0.
                temp[22] = max(delay / 20, 1).toByte()
                temp[23] = 0

                // Start address of the image data
                temp[24] = (imageDataStart and 0xFF).toByte()
                temp[25] = (imageDataStart shr 8 and 0xFF).toByte()
                temp[26] = (imageDataStart shr 16 and 0xFF).toByte()
                temp[27] = (imageDataStart shr 24 and 0xFF).toByte()

                // Reserved bytes
                temp[28] = 0.toByte()
                temp[29] = 0.toByte()
                temp[30] = 0.toByte()
                temp[31] = 0.toByte()
                // temp[0..3] are not reassigned after the end marker is written, so header bytes 0
                // to 3 repeat the marker bytes. The marker must therefore be written before the
                // header.
                raf.seek(0)
                raf.write(temp, 0, 32)
                Timber.tag(TAG).i("写入文件头->%s", BytesUtil.bytes2HexStr(temp, 0, 32))
            }
            // The temp file is closed by use before it is handed on for packaging.
            return DfuFileHelper.createLogoDfuFile(context, tempFile, outputFile, cancelSignal)
        } catch (e: Exception) {
            Timber.tag(TAG).w(e)
            throw e
        }
    }

    /**
     * Write image color index data
     */
    private fun writeColorIndexes(
        file: RandomAccessFile, temp: ByteArray, colorIndexes: ByteArray, offset: Int, size: Int,
    ): Long {
        // The compressor returns flat (length, colour index) pairs, which encodeRle reads two at a
        // time.
        val data = Util.mRLECompressByteArray(colorIndexes, offset, size, MAX_RLE_RUN)
        // The encoded row must fit in the 64 KiB scratch buffer, since encodeRle writes into it
        // without a bounds check of its own.
        val len = encodeRle(temp, data)
        file.write(temp, 0, len)
        Timber.tag(TAG).i("图片数据压缩前->%s", data.contentToString())
        Timber.tag(TAG).i("写入图片数据->%s", BytesUtil.bytes2HexStr(temp, 0, len))
        Timber.tag(TAG).i("图片数据，压缩前：%d，压缩后:%d", data.size, len)
        return len.toLong()
    }

    /**
     * Encodes (length, index) pairs into temp and returns the byte count. A pair with length ≥ 10
     * becomes a 3-byte run: a little-endian 0xF000 | length header, then the index. For example,
     * (20, 5) gives 0x14 0xF0 0x05. Shorter pairs are merged into literal groups: a 2-byte
     * little-endian count, then the raw bytes. For example, (3, 7), (2, 9) gives 05 00 07 07 07 09
     * 09.
     */
    private fun encodeRle(temp: ByteArray, input: IntArray): Int {
        var pos = 0
        var repeatLen = 0
        var repeatPos = 0
        for (i in 0 until input.size / 2) {
            val len = input[i * 2 + 0]
            val index = input[i * 2 + 1].toByte()
            if (len >= 10) {
                // With length below 4096 the top nibble reads 0xF. Literal counts stay at or below
                // 4095, so their top nibble is 0.
                val header = 0b1111_000000000000 or len
                temp[pos + 0] = (header and 0xFF).toByte()
                temp[pos + 1] = (header shr 8 and 0xFF).toByte()
                pos += 2
                temp[pos + 0] = index
                pos += 1

                // A run ends any open literal group, so the next short pair starts a new one here.
                repeatPos = pos
                repeatLen = 0
            } else {
                // limit 4095
                if (repeatLen + len > MAX_RLE_RUN) {
                    // Starts a new literal group when the count would pass MAX_RLE_RUN.
                    repeatPos = pos
                    repeatLen = 0
                }

                // Reserves the two count bytes only when a group opens. Later pairs extend it in
                // place.
                if (repeatLen == 0) {
                    pos += 2
                }

                // The group's count header is rewritten with the running total after each pair, so
                // it is correct whenever the group ends.
                repeatLen += len
                temp[repeatPos + 0] = (repeatLen and 0xFF).toByte()
                temp[repeatPos + 1] = (repeatLen shr 8 and 0xFF).toByte()

                for (j in 0 until len) {
                    temp[pos++] = index
                }
            }
        }

        return pos
    }

    companion object {
        const val TAG = "Fc#LogoWriter"
        /**
         * Used both as the run limit passed to the compressor and as the cap on a literal group's
         * count.
         */
        const val MAX_RLE_RUN = 4095
    }
}
