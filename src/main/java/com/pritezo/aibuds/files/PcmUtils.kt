/*
 * Writes raw PCM data out as WAV files, reads a WAV's duration from its header, and repairs the
 * size fields that an interrupted recording leaves unfinished. Every method assumes the canonical
 * 44-byte header, with the data chunk starting at byte 44. writeWav stamps the fixed 16 kHz, mono,
 * 16-bit format onto a raw file. The repair path reads and writes header fields through the
 * private little-endian helpers, while the writer and the duration reader shift bytes inline.
 */
package com.pritezo.aibuds.files

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import timber.log.Timber

object PcmUtils {

    private const val TAG = "PcmUtils"

    /**
     * writeWav always uses these values, giving a byte rate of 16000 × 1 × 16 / 8 = 32000 bytes
     * per second and a block align of 2.
     */
    private const val SAMPLE_RATE = 16000
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16

    /**
     * Byte offsets of the RIFF chunk size and the data chunk size within the 44-byte header.
     */
    private const val RIFF_SIZE_OFFSET = 4L
    private const val DATA_SIZE_OFFSET = 40L
    /**
     * Largest value a 32-bit size field can hold. Any computed size above it cannot be written, so
     * the repair is abandoned.
     */
    private const val UINT32_MAX = 0xFFFFFFFFL
    private const val WAV_HEADER_SIZE = 44L

    /**
     * 修复中断后留下的 WAV 头尺寸字段，并截掉末尾不完整的采样块。
     *
     * 返回值表示文件是否被修改。该方法只处理 PCM WAV；IO 或权限异常时返回 false。
     *
     * @param file 待检查的本地文件
     */
    fun repairInterruptedWavHeader(file: File): Boolean {
        if (!file.isFile || !file.extension.equals("wav", ignoreCase = true)) return false

        return try {
            RandomAccessFile(file, "rw").use { wavFile ->
                val fileSize = wavFile.length()
                // A file with no bytes past the header has no sample data to repair.
                if (fileSize <= WAV_HEADER_SIZE) return@use false

                val header = ByteArray(WAV_HEADER_SIZE.toInt())
                wavFile.readFully(header)

                // Bytes per sample frame. This value is read before the format check but is only
                // used after that check passes.
                val blockAlign = header.readUInt16LittleEndian(32)
                if (!header.isPcmWavHeader() || blockAlign <= 0) return@use false

                // Rounds the payload down to whole frames. Example: fileSize 1001 and blockAlign 2
                // give (957 / 2) × 2 = 956, so repairedFileSize is 1000 and repairedRiffSize is
                // 992.
                val completePcmSize = ((fileSize - WAV_HEADER_SIZE) / blockAlign) * blockAlign
                val repairedFileSize = WAV_HEADER_SIZE + completePcmSize
                val repairedRiffSize = repairedFileSize - 8

                if (completePcmSize <= 0 ||
                    completePcmSize > UINT32_MAX ||
                    repairedRiffSize > UINT32_MAX
                ) {
                    return@use false
                }

                val currentRiffSize = header.readUInt32LittleEndian(RIFF_SIZE_OFFSET.toInt())
                val currentDataSize = header.readUInt32LittleEndian(DATA_SIZE_OFFSET.toInt())
                // Only touch headers whose stored sizes are still zero or already match the computed ones
                val riffSizeNeedsRepair = currentRiffSize == 0L || currentRiffSize == repairedRiffSize
                val dataSizeNeedsRepair = currentDataSize == 0L || currentDataSize == completePcmSize
                val trailingBytesNeedTrim = repairedFileSize != fileSize

                if (!riffSizeNeedsRepair || !dataSizeNeedsRepair) return@use false
                // When both fields already match and there is no partial frame, nothing would
                // change. Returning false here keeps the result meaning "file was modified".
                if (currentRiffSize == repairedRiffSize &&
                    currentDataSize == completePcmSize &&
                    !trailingBytesNeedTrim
                ) {
                    return@use false
                }

                header.writeUInt32LittleEndian(RIFF_SIZE_OFFSET.toInt(), repairedRiffSize)
                header.writeUInt32LittleEndian(DATA_SIZE_OFFSET.toInt(), completePcmSize)
                // The corrected header is written and synced to storage before any truncation.
                wavFile.seek(0)
                wavFile.write(header)
                wavFile.fd.sync()

                if (trailingBytesNeedTrim) {
                    wavFile.setLength(repairedFileSize)
                    wavFile.fd.sync()
                }
                true
            }
        } catch (error: IOException) {
            Timber.tag(TAG).w(error, "修复中断 WAV 文件失败: %s", file.absolutePath)
            false
        } catch (error: SecurityException) {
            Timber.tag(TAG).w(error, "无权限修复中断 WAV 文件: %s", file.absolutePath)
            false
        }
    }

    /**
     * Accepts only the plain layout: a 16-byte fmt chunk, format code 1, and the data chunk id
     * directly at offset 36. A file with extra chunks before the data fails this check, and the
     * repair is skipped.
     */
    private fun ByteArray.isPcmWavHeader(): Boolean {
        return matchesAscii(0, "RIFF") &&
            matchesAscii(8, "WAVE") &&
            matchesAscii(12, "fmt ") &&
            readUInt32LittleEndian(16) == 16L &&
            readUInt16LittleEndian(20) == 1 &&
            matchesAscii(36, "data")
    }

    /**
     * Compares each character's code as a single byte, so it is only meaningful for ASCII tags.
     * The array must have at least offset + value.length bytes.
     */
    private fun ByteArray.matchesAscii(offset: Int, value: String): Boolean {
        return value.indices.all { index ->
            this[offset + index] == value[index].code.toByte()
        }
    }

    /**
     * Masking each byte with 0xFF keeps the result unsigned, in the range 0 to 65535.
     */
    private fun ByteArray.readUInt16LittleEndian(offset: Int): Int {
        val byteLow = this[offset].toInt() and 0xFF
        val byteHigh = this[offset + 1].toInt() and 0xFF
        return byteLow or (byteHigh shl 8)
    }

    /**
     * Returned as a Long so that values up to 0xFFFFFFFF stay positive. Bytes are combined lowest
     * first.
     */
    private fun ByteArray.readUInt32LittleEndian(offset: Int): Long {
        return (0 until Int.SIZE_BYTES).fold(0L) { result, byteIndex ->
            result or ((this[offset + byteIndex].toLong() and 0xFF) shl (byteIndex * 8))
        }
    }

    /**
     * Only the low 32 bits are stored and higher bits are dropped. For that reason the caller
     * checks values against UINT32_MAX first.
     */
    private fun ByteArray.writeUInt32LittleEndian(offset: Int, value: Long) {
        for (byteIndex in 0 until Int.SIZE_BYTES) {
            this[offset + byteIndex] = ((value shr (byteIndex * 8)) and 0xFF).toByte()
        }
    }

    /**
     * Copies the raw file at fileName into wavFilePath/wavName.wav, behind a generated header. It
     * creates the directory if needed and returns the absolute path, or an empty string on
     * IOException. A null fileName throws NullPointerException, which is not caught here.
     */
    fun writeWav(wavFilePath: String, wavName: String, fileName: String?): String {
        val savePath = wavFilePath
        return try {
            val dir = File(savePath)
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw java.io.IOException("Failed to create directory")
                }
            }
            val fileNameWithExt = "$wavName.wav"
            val stream = File(dir, fileNameWithExt)
            val wavOut = FileOutputStream(stream)
            wavOut.use { wavOut ->
                val file = File(fileName!!)
                // The data size is the raw length, and the RIFF size adds 36 (header size 44 minus
                // the 8-byte RIFF preamble). Example: a 32000-byte raw file gives 32000 and 32036.
                wavOut.write(generateWavHeader(file.length(), file.length() + 36, SAMPLE_RATE, CHANNELS, BITS_PER_SAMPLE))
                val fis = file.inputStream()
                fis.use { fis ->
                    val buf = ByteArray(4096)
                    var len: Int
                    while (fis.read(buf).also { len = it } != -1) {
                        wavOut.write(buf, 0, len)
                    }
                }
            }
            stream.absolutePath
        } catch (e: IOException) {
            Timber.tag(TAG).w(e)
            ""
        }
    }
    /**
     * Builds the 44-byte header with every multi-byte field in little-endian order. The channel
     * count and bit depth fill only the low byte of their 16-bit fields.
     */
    private fun generateWavHeader(totalAudioLen: Long, totalDataLen: Long, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        val byteRate = sampleRate * channels * bitsPerSample / 8
        return byteArrayOf(
            // RIFF header
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(), // ChunkID
            (totalDataLen and 0xff).toByte(), (totalDataLen shr 8 and 0xff).toByte(),
            (totalDataLen shr 16 and 0xff).toByte(), (totalDataLen shr 24 and 0xff).toByte(), // ChunkSize

            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(), // Format

            // fmt sub-chunk
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(), // Subchunk1ID
            16, 0, 0, 0,                // Subchunk1Size (16 for PCM)
            1, 0,                      // AudioFormat (1 for PCM)
            channels.toByte(), 0,      // NumChannels
            (sampleRate and 0xff).toByte(), (sampleRate shr 8 and 0xff).toByte(),
            (sampleRate shr 16 and 0xff).toByte(), (sampleRate shr 24 and 0xff).toByte(), // SampleRate
            (byteRate and 0xff).toByte(), (byteRate shr 8 and 0xff).toByte(),
            (byteRate shr 16 and 0xff).toByte(), (byteRate shr 24 and 0xff).toByte(), // ByteRate
            (channels * bitsPerSample / 8).toByte(), 0, // BlockAlign
            bitsPerSample.toByte(), 0,                 // BitsPerSample

            // data sub-chunk
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(), // Subchunk2ID
            (totalAudioLen and 0xff).toByte(), (totalAudioLen shr 8 and 0xff).toByte(),
            (totalAudioLen shr 16 and 0xff).toByte(), (totalAudioLen shr 24 and 0xff).toByte()
        )
    }
    /**
     * Derives the duration from the header's format fields and the file length. Example: a
     * 32044-byte file at 16000 Hz, mono, 16-bit gives (32044 − 44) / 32000 = 1.0 second.
     */
    @Throws(IOException::class)
    fun getWavDurationFromHeader(filePath: String): Double {
        val fis1 = FileInputStream(filePath)
        val header = ByteArray(44)
        // If the read throws, the stream is closed before the exception is rethrown. Both branches
        // below also close it.
        val bytesRead = try { fis1.read(header, 0, 44) } catch (e: IOException) { fis1.close(); throw e }
        var wavDuration: Double
        // Reading fewer than 44 bytes is reported as an invalid WAV.
        if (bytesRead == 44) {
            val sampleRate = (header[27].toInt() and 0xff shl 24) or
                    (header[26].toInt() and 0xff shl 16) or
                    (header[25].toInt() and 0xff shl 8) or
                    (header[24].toInt() and 0xff)
            val numChannels = (header[23].toInt() and 0xff shl 8) or
                    (header[22].toInt() and 0xff)
            val bitsPerSample = (header[35].toInt() and 0xff shl 8) or
                    (header[34].toInt() and 0xff)
            // Computed as a Double by dividing by 8.0, so a bit depth that is not a multiple of 8
            // is not truncated.
            val byteRate = sampleRate * numChannels * bitsPerSample / 8.0
            wavDuration = (File(filePath).length() - 44) * 1.0 / byteRate
            fis1.close()
        } else {
            fis1.close()
            throw IOException("Invalid WAV file")
        }
        return wavDuration
    }
}
