/*
 * Writes a processed copy of a 16 kHz, 16-bit mono PCM WAV for speech recognition and reports its
 * levels. parseWav locates the data chunk. enhance then streams that byte range three times
 * through forEachSample: first to pick the filter mode, then to measure block levels through an
 * EnvelopeDetector, then through a fresh detector of the same mode to write gained, soft-limited
 * samples. The output is a byte copy of the input with only the data range rewritten in place.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.AsrAudioEnhancementResult
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 16kHz / 16-bit / 单声道 PCM WAV 的 ASR 增强（三遍流式）：
 * 1. 第一遍测一阶 300Hz 低通后的能量占原信号能量的比例；
 *    占比超过一半时用两级 300Hz 高通及较强的瞬态增强，否则用单级 60Hz 高通。
 * 2. 第二遍按 20ms 分块估噪声底（P10 RMS）、持续电平（P90 RMS）与峰值（P99）。
 * 3. 第三遍滤波+增益+软拐点限幅后写入输出文件。
 */
object AudioEnhancer {
    private const val SAMPLE_RATE = 16000
    private const val TRANSIENT_DEPTH = 8.0
    private const val ENVELOPE_FOLLOW_DEPTH = 0.6
    private val CEILING = 10.0.pow(-0.05)
    private val KNEE = 10.0.pow(-0.15)

    /**
     * parseWav guarantees byteCount is positive and even, so it holds whole 16-bit samples.
     */
    data class WavData(val offset: Long, val byteCount: Long)

    /**
     * One-pole high-pass, so a constant input decays toward zero. Seeding lastInput with the first
     * sample makes the first output 0 rather than a jump from any DC offset. coeff is about 0.889
     * at 300 Hz and 0.977 at 60 Hz.
     */
    private class SmoothingFilter(frequency: Double) {
        private val coeff = exp(-2.0 * PI * frequency / SAMPLE_RATE)
        private var lastInput = 0.0
        private var lastOutput = 0.0
        private var initialized = false

        fun filter(chunk: Double): Double {
            if (!initialized) {
                lastInput = chunk
                initialized = true
            }
            val output = coeff * (lastOutput + chunk - lastInput)
            lastOutput = output
            lastInput = chunk
            return output
        }
    }

    /**
     * Applies one 60 Hz high-pass or two cascaded 300 Hz high-passes. It then adds depth times the
     * part left above a 1 kHz one-pole low-pass, boosting upper content by 8 or 0.6. Filter state
     * carries across samples, so each pass needs its own instance fed in order.
     */
    private class EnvelopeDetector(longRelease: Boolean) {
        private val primaryFilter = SmoothingFilter(if (longRelease) 300.0 else 60.0)
        private val secondaryFilter = if (longRelease) SmoothingFilter(300.0) else null
        private val smoothCoeff = exp(-2.0 * PI * 1000.0 / SAMPLE_RATE)
        private val depth = if (longRelease) TRANSIENT_DEPTH else ENVELOPE_FOLLOW_DEPTH
        private var envelope = 0.0

        fun detect(chunk: Double): Double {
            var filtered = primaryFilter.filter(chunk)
            secondaryFilter?.let { filtered = it.filter(filtered) }
            envelope = smoothCoeff * envelope + (1 - smoothCoeff) * filtered
            return filtered + (filtered - envelope) * depth
        }
    }

    fun enhance(input: File, output: File): AsrAudioEnhancementResult {
        require(input.canonicalFile != output.canonicalFile) { "增强音频不能覆盖原文件" }
        require(!output.exists()) { "输出文件已存在，请使用新路径" }
        val wav = parseWav(input)

        // 第一遍：测 300Hz 一阶低通后的能量占原信号能量的比例，超过一半时用两级高通。
        val detectCoeff = exp(-2.0 * PI * 300.0 / SAMPLE_RATE)
        var envelope = 0.0
        var envelopeEnergy = 0.0
        var rawEnergy = 0.0
        forEachSample(input, wav) { samples, count ->
            for (i in 0 until count) {
                val normalized = samples[i] / 32768.0
                envelope = detectCoeff * envelope + (1 - detectCoeff) * normalized
                envelopeEnergy += envelope * envelope
                rawEnergy += normalized * normalized
            }
        }
        // True when more than half the energy lies below about 300 Hz; silent input selects the 60
        // Hz mode.
        val longRelease = rawEnergy > 0 && envelopeEnergy / rawEnergy > 0.5
        val noiseFloor = MutableList(1) { 0.0 }
        val peak = MutableList(1) { 0.0 }
        val rmsValues = mutableListOf<Double>()
        val peakValues = mutableListOf<Double>()
        val detector = EnvelopeDetector(longRelease)
        forEachSample(input, wav) { samples, count ->
            var energy = 0.0
            var chunkPeak = 0.0
            for (i in 0 until count) {
                val detected = detector.detect(samples[i] / 32768.0)
                energy += detected * detected
                chunkPeak = maxOf(chunkPeak, abs(detected))
            }
            // count is at least 1 because the data chunk is non-empty; the last block may be
            // shorter than 320 samples.
            rmsValues += sqrt(energy / count)
            peakValues += chunkPeak
        }
        rmsValues.sort()
        peakValues.sort()
        // These are floored percentile indices: with 50 blocks (1 s) they are 4 for P10, 44 for
        // P90 and 48 for P99.
        noiseFloor[0] = rmsValues[(rmsValues.size - 1) / 10]
        peak[0] = peakValues[(peakValues.size - 1) * 99 / 100]
        val p90 = rmsValues[(rmsValues.size - 1) * 9 / 10]
        // 以 P90 作为语音持续电平。
        val activeLevel = p90
        // 电平放大仅在 P90 高于 -50 dBFS 且至少比噪底高 8 dB 时启用，目标 -24 dBFS，最多 +12 dB；
        // 再按 P99 峰值封顶到 CEILING。
        val targetGain = if (toDb(activeLevel) > -50.0 && toDb(activeLevel) - toDb(noiseFloor[0]) >= 8) {
            10.0.pow(coerceIn(-24.0 - toDb(activeLevel), 0.0, 12.0) / 20.0)
        } else {
            1.0
        }
        // Example: a P90 of 0.01 is -40 dBFS and asks for 16 dB, which is clamped to 12 dB (about
        // 3.98x). A P99 peak of 0.5 then caps it at 0.891/0.5, about 1.78. A P99 peak above
        // CEILING gives a gain below 1.
        val gain = minOf(targetGain, CEILING / maxOf(peak[0], 1e-12))

        // 第三遍：另起一个检测器，增益后过软拐点写出。
        val finalDetector = EnvelopeDetector(longRelease)
        // finalDetector starts from the same zero state and gets the same samples in the same
        // order, so it reproduces the pass-two signal the gain was derived from.
        var finalEnergy = 0.0
        var finalPeak = 0.0
        output.parentFile?.mkdirs()
        check(output.createNewFile()) { "输出文件已存在，请使用新路径" }
        try {
            // Copying the whole input keeps the header and every other chunk, and the equal length
            // keeps the header sizes valid; only the data range is overwritten below.
            input.copyTo(output, overwrite = true)
            RandomAccessFile(output, "rw").use { target ->
                target.seek(wav.offset)
                val outputBytes = ByteArray(640)
                forEachSample(input, wav) { samples, count ->
                    for (i in 0 until count) {
                        val detected = finalDetector.detect(samples[i] / 32768.0)
                        val sample = applySoftKnee(detected * gain)
                        // Clamped to signed 16-bit and written low byte first, matching the input
                        // encoding.
                        val value = (sample * 32768.0).roundToInt().coerceIn(-32768, 32767)
                        outputBytes[i * 2] = value.toByte()
                        outputBytes[i * 2 + 1] = (value shr 8).toByte()
                        val quantized = value / 32768.0
                        finalEnergy += quantized * quantized
                        finalPeak = maxOf(finalPeak, abs(quantized))
                    }
                    target.write(outputBytes, 0, count * 2)
                }
            }
        } catch (error: Exception) {
            // A failure after the file is created removes the partial output before rethrowing.
            output.delete(); throw error
        }
        // Example: a 32,000-byte data chunk is 16,000 frames, or 1000 ms.
        val frames = wav.byteCount / 2
        return AsrAudioEnhancementResult(
            outputPath = output.absolutePath,
            durationMs = frames * 1000 / SAMPLE_RATE,
            appliedGainDb = toDb(gain),
            inputRmsDbfs = toDb(sqrt(rawEnergy / frames)),
            outputRmsDbfs = toDb(sqrt(finalEnergy / frames)),
            outputPeakDbfs = toDb(finalPeak),
        )
    }

    /**
     * Identity up to KNEE (about 0.708, -3 dBFS). Above it, the curve leaves KNEE with slope 1 and
     * approaches CEILING (about 0.891, -1 dBFS) without reaching it, so 1.0 maps to about 0.854.
     * The sign is restored afterwards.
     */
    private fun applySoftKnee(value: Double): Double {
        val magnitude = abs(value)
        if (magnitude <= KNEE) return value
        val compressed = KNEE + (CEILING - KNEE) * (1 - exp(-(magnitude - KNEE) / (CEILING - KNEE)))
        return if (value < 0) -compressed else compressed
    }

    /**
     * Decodes the data range as little-endian signed samples in blocks of up to 320 (20 ms). The
     * samples array is reused, so block must read only the first count entries and must not keep
     * the array.
     */
    private fun forEachSample(file: File, wav: WavData, block: (ShortArray, Int) -> Unit) {
        RandomAccessFile(file, "r").use { source ->
            source.seek(wav.offset)
            var remaining = wav.byteCount
            val bytes = ByteArray(640)
            val samples = ShortArray(320)
            while (remaining > 0) {
                val read = minOf(bytes.size.toLong(), remaining).toInt()
                // Any shortfall throws; parseWav has checked that the range lies inside the file.
                source.readFully(bytes, 0, read)
                for (i in 0 until read / 2) {
                    samples[i] = ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8)).toShort()
                }
                block(samples, read / 2)
                remaining -= read
            }
        }
    }

    /**
     * Chunk IDs are read with big-endian readInt, so they compare as bytes in file order; sizes
     * and fields use the little-endian helpers. Unknown chunks are skipped, and the format and
     * data chunks may come in either order.
     */
    private fun parseWav(file: File): WavData = RandomAccessFile(file, "r").use { wav ->
        require(wav.length() >= 44 && wav.readInt() == 0x52494646) { "请输入 PCM WAV 文件" }
        val riffSize = wav.readUInt32LE()
        // The RIFF size excludes its own 8-byte header, and any bytes past fileEnd are ignored.
        val fileEnd = riffSize + 8
        require(wav.readInt() == 0x57415645 && fileEnd <= wav.length()) { "WAV 文件头或长度无效" }
        var formatValid = false
        var data: WavData? = null
        while (wav.filePointer + 8 <= fileEnd) {
            val chunkId = wav.readInt()
            val chunkSize = wav.readUInt32LE()
            val chunkStart = wav.filePointer
            require(chunkSize <= fileEnd - chunkStart) { "WAV 分块不完整" }
            when (chunkId) {
                0x666D7420 -> {
                    require(chunkSize >= 16) { "WAV 格式分块无效" }
                    val format = wav.readUInt16LE()
                    val channels = wav.readUInt16LE()
                    val sampleRate = wav.readUInt32LE()
                    val byteRate = wav.readUInt32LE()
                    val blockAlign = wav.readUInt16LE()
                    val bits = wav.readUInt16LE()
                    require(
                        format == 1 && channels == 1 && sampleRate == SAMPLE_RATE.toLong() &&
                            bits == 16 && blockAlign == 2 && byteRate == (SAMPLE_RATE * 2).toLong(),
                    ) { "语音增强仅支持 16kHz / 16-bit / 单声道 PCM WAV" }
                    formatValid = true
                }
                0x64617461 -> {
                    // A second data chunk, an empty one or one with an odd length is rejected.
                    require(data == null && chunkSize > 0 && chunkSize % 2 == 0L) { "WAV 音频数据无效" }
                    data = WavData(chunkStart, chunkSize)
                }
            }
            // Skips the pad byte after odd-sized chunks, along with any format bytes beyond the 16
            // read.
            wav.seek(chunkStart + chunkSize + (chunkSize and 1))
        }
        require(formatValid) { "WAV 缺少有效格式信息" }
        data ?: throw IllegalArgumentException("WAV 缺少音频数据")
    }

    private fun RandomAccessFile.readUInt16LE(): Int = java.lang.Short.reverseBytes(readShort()).toInt() and 0xFFFF

    private fun RandomAccessFile.readUInt32LE(): Long = Integer.reverseBytes(readInt()).toLong() and 0xFFFF_FFFFL

    private fun coerceIn(value: Double, min: Double, max: Double): Double =
        if (value < min) min else if (value > max) max else value

    /**
     * The 1e-12 floor turns zero into -240 dB instead of negative infinity; 0.5 gives about -6.02.
     */
    private fun toDb(value: Double): Double = 20 * log10(maxOf(value, 1e-12))
}
