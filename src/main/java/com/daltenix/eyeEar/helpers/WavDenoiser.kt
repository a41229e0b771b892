/*
 * Runs audio through the native denoiser and writes the result to a new file. A .wav input must be
 * 16 kHz mono 16-bit PCM, and only its data chunk is processed. Any other file is treated entirely
 * as little-endian 16-bit samples. denoiseFile validates the input, locates the sample bytes,
 * creates a native handle from the app's key result, and passes the bytes to denoiseSamples, which
 * feeds 256-sample frames to nativeProcess. The handle is destroyed in a finally block, whether
 * processing succeeds or throws.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.DenoiseFileResult
import com.raldemex.dscrowsdk.DscrowSdk
import java.io.ByteArrayOutputStream
import java.io.File

object WavDenoiser {

    /**
     * Byte offset and length of the data chunk's payload inside the whole file.
     */
    private data class WavData(
        val dataOffset: Int,
        val dataSize: Int
    )

    /**
     * 音频连续降噪
     * */
    fun denoiseFile(inputPath: String, outputPath: String?): DenoiseFileResult {
        val startAt = System.currentTimeMillis()
        val inputFile = File(inputPath)
        /**
         * Rejects missing paths, directories and zero-length files before anything is read.
         */
        require(inputFile.isFile && inputFile.length() > 0L) {
            "输入音频文件不存在或为空：$inputPath"
        }

        val inputBytes = inputFile.readBytes()
        /**
         * Only a .wav extension, in any case, triggers header parsing; otherwise the offset is 0
         * and the length is the file size.
         */
        val wavData =
            if (inputFile.extension.equals("wav", ignoreCase = true)) {
                parseWavHeader(inputBytes)
            } else {
                null
            }
        val dataOffset = wavData?.dataOffset ?: 0
        val dataSize = wavData?.dataSize ?: inputBytes.size
        /**
         * A blank path counts as none; the default sits beside the input, so rec.wav becomes
         * rec_denoised.wav and an extensionless rec becomes rec_denoised.pcm.
         */
        val resolvedOutputPath = outputPath?.takeIf { it.isNotBlank() }
        val outputFile =
            if (resolvedOutputPath != null) {
                File(resolvedOutputPath)
            } else {
                File(
                    inputFile.parentFile,
                    "${inputFile.nameWithoutExtension}_denoised.${inputFile.extension.ifBlank { "pcm" }}"
                )
            }

        require(outputFile.absolutePath != inputFile.absolutePath) { "输出路径不能与输入路径相同" }

        /**
         * The mac and channel must both be non-blank before a native handle is created.
         */
        val authInfo = AppConfig.get().getKeyResult()
        require(authInfo.mac.isNotBlank()) { "SDK 未获取到设备 MAC，请先完成核心初始化" }
        require(authInfo.channel.isNotBlank()) { "SDK 未获取到渠道号，请先完成核心初始化" }

        /**
         * Any exception from selecting the environment or creating the handle is rethrown as
         * IllegalStateException, with the original exception as its cause.
         */
        val handle = runCatching {
            DscrowSdk.setUseProductionEnv(!AppConfig.get().isTestEnvironment())
            DscrowSdk.nativeCreate(authInfo.mac, authInfo.channel, "0x14")
        }.getOrElse { error ->
            throw IllegalStateException(
                "降噪 SDK 创建失败：${error.message ?: error.javaClass.simpleName}",
                error
            )
        }

        /**
         * A zero handle means activation failed; this check runs before the try, so nativeDestroy
         * is not called for it.
         */
        check(handle != 0L) {
            "降噪 SDK 激活失败，错误码：${DscrowSdk.getLastAuthError()}"
        }

        try {
            val processedPcm =
                denoiseSamples(
                    pcmData = inputBytes,
                    offset = dataOffset,
                    length = dataSize,
                    handle = handle
                )
            outputFile.parentFile?.mkdirs()

            // processedPcm is exactly dataSize bytes long, so for WAV input it overwrites the data
            // chunk in a copy of the file and leaves the header and other chunks intact.
            if (wavData == null) {
                outputFile.writeBytes(processedPcm)
            } else {
                val outputBytes = inputBytes.copyOf()
                processedPcm.copyInto(outputBytes, destinationOffset = dataOffset)
                outputFile.writeBytes(outputBytes)
            }

            // processedBytes is the size of the sample region, not the size of the written file.
            return DenoiseFileResult(
                inputPath = inputFile.absolutePath,
                outputPath = outputFile.absolutePath,
                processedBytes = dataSize.toLong(),
                elapsedMs = System.currentTimeMillis() - startAt
            )
        } finally {
            DscrowSdk.nativeDestroy(handle)
        }
    }

    /**
     * Returns exactly length bytes: whole 512-byte frames are denoised, and any shorter tail is
     * copied unchanged, so a length of 1200 gives two frames (1024 bytes) plus a raw tail of 176
     * bytes.
     */
    private fun denoiseSamples(
        pcmData: ByteArray,
        offset: Int,
        length: Int,
        handle: Long
    ): ByteArray {
        val output = ByteArrayOutputStream(length)
        val pcmEnd = offset + length
        var frameStart = offset

        while (frameStart + 512 <= pcmEnd) {
            val input = ShortArray(256)
            val fgvalue = ShortArray(256)

            for (sampleIndex in 0 until 256) {
                val byteIndex = frameStart + sampleIndex * 2
                val low = pcmData[byteIndex].toInt() and 0xff
                val high = pcmData[byteIndex + 1].toInt() and 0xff
                // Little-endian bytes 0x34 and 0x12 give 0x1234, and toShort keeps the sign for
                // values above 0x7FFF.
                input[sampleIndex] = ((high shl 8) or low).toShort()
            }

            val errorCode = DscrowSdk.nativeProcess(handle, input, fgvalue)
            // A non-zero code aborts the whole file, and the caller's finally block still destroys
            // the handle.
            check(errorCode == 0) {
                "降噪处理失败，错误码：$errorCode"
            }

            // Written back low byte first, in the same order as the input.
            for (sample in fgvalue) {
                output.write(sample.toInt() and 0xff)
                output.write((sample.toInt() ushr 8) and 0xff)
            }
            frameStart += 512
        }

        if (frameStart < pcmEnd) {
            output.write(pcmData, frameStart, pcmEnd - frameStart)
        }

        return output.toByteArray()
    }

    private fun parseWavHeader(wavData: ByteArray): WavData {
        require(wavData.size >= 44 && readAscii(wavData, 0, 4) == "RIFF" && readAscii(wavData, 8, 4) == "WAVE") {
            "WAV 文件头无效"
        }

        var position = 12
        var dataInfo: WavData? = null
        var hasValidFormat = false

        // Stops once fewer than 8 bytes remain for a chunk header.
        while (position + 8 <= wavData.size) {
            val chunkId = readAscii(wavData, position, 4)
            val chunkSize = readInt32LE(wavData, position + 4)
            val chunkDataOffset = position + 8
            // The sum is computed as a Long so that a large declared size cannot overflow and pass
            // the check; a negative size comes from a set top bit.
            require(chunkSize >= 0 && chunkDataOffset.toLong() + chunkSize <= wavData.size) {
                "WAV 分块长度无效"
            }

            // Unknown chunks are skipped, and a later data chunk replaces an earlier one.
            when (chunkId) {
                "fmt " -> {
                    require(chunkSize >= 16) { "WAV fmt 分块无效" }
                    val audioFormat = readUInt16LE(wavData, chunkDataOffset)
                    val channelCount = readUInt16LE(wavData, chunkDataOffset + 2)
                    val sampleRate = readInt32LE(wavData, chunkDataOffset + 4)
                    // Bits per sample sits at offset 14 of the fmt payload, after the byte rate
                    // and the block align.
                    val bitsPerSample = readUInt16LE(wavData, chunkDataOffset + 14)
                    hasValidFormat =
                        audioFormat == 1 && channelCount == 1 && sampleRate == 16000 && bitsPerSample == 16
                    require(hasValidFormat) { "WAV 格式必须为 16kHz / 16-bit / 单声道 PCM" }
                }
                "data" -> dataInfo = WavData(chunkDataOffset, chunkSize)
            }

            // An odd-sized chunk is followed by a pad byte, so a size of 17 advances the position
            // by 8 + 17 + 1 = 26.
            position = chunkDataOffset + chunkSize + (chunkSize and 1)
        }

        // Checked only after the walk, so a data chunk that appears before fmt is still accepted.
        require(hasValidFormat) { "WAV 缺少有效的 fmt 分块" }
        return dataInfo ?: throw IllegalArgumentException("WAV 缺少 data 分块")
    }

    private fun readAscii(data: ByteArray, offset: Int, length: Int): String {
        return data.copyOfRange(offset, offset + length).toString(Charsets.US_ASCII)
    }

    /**
     * The result ranges from 0 to 65535.
     */
    private fun readUInt16LE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)
    }

    /**
     * A top byte of 0x80 or more yields a negative Int, which the chunk-size check rejects.
     */
    private fun readInt32LE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xff) or
            ((data[offset + 1].toInt() and 0xff) shl 8) or
            ((data[offset + 2].toInt() and 0xff) shl 16) or
            ((data[offset + 3].toInt() and 0xff) shl 24)
    }
}
