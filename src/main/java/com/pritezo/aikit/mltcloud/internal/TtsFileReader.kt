/*
 * Turns a TTS audio file into raw 16-bit PCM bytes. readAsPcm reads up to four leading bytes to
 * pick a format, then copies raw PCM in chunks, strips a fixed 44-byte header for WAV, or runs
 * MP3/OGG through MediaExtractor and MediaCodec. For MP3/OGG, normalizeTo16kMono then keeps one
 * channel and resamples the decoded samples to 16 kHz. The caller's isCancelled callback is polled
 * around nearly every blocking step; once it reports true, each stage returns null, or an empty
 * array during normalization, and skips failure logging. Exceptions are logged with the trace id
 * and turned into null, so callers receive either a PCM array or null.
 */
package com.pritezo.aikit.mltcloud.internal

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.Buffer
import timber.log.Timber

/**
 * 读取 TTS 文件为 16-bit PCM；MP3/OGG 经解码输出 16kHz mono。
 */
internal object TtsFileReader {

    private const val TAG = "Mlt#Tts"

    /**
     * Logged in place of the trace id when the caller passes none.
     */
    private const val NO_TRACE_ID = 0L

    /**
     * Bytes removed from the front of a WAV file, assuming the canonical header layout with no
     * extra chunks.
     */
    private const val WAV_HEADER_SIZE = 44

    private const val TARGET_SAMPLE_RATE = 16000

    /**
     * Number of leading bytes handed to sniffFormat; shorter files pass only what was actually
     * read.
     */
    private const val FILE_HEADER_SIZE = 4

    /**
     * 10 ms wait per dequeue call, so the decode loop keeps polling cancellation and the watchdog
     * between calls.
     */
    private const val DEQUEUE_TIMEOUT_US = 10_000L

    /**
     * Five seconds without input or output progress aborts decoding.
     */
    private const val DECODE_STALL_TIMEOUT_NANOS = 5_000_000_000L

    private const val READ_BUFFER_SIZE = 8 * 1024

    /**
     * Normalization polls cancellation once every 1024 frames rather than once per frame.
     */
    private const val NORMALIZE_CANCEL_CHECK_FRAMES = 1024

    fun readAsPcm(
        file: File,
        traceId: Long? = null,
        isCancelled: () -> Boolean = { false },
    ): ByteArray? {
        // Checked before touching the disk so a cancelled request does no I/O at all.
        if (isTtsDecodeCancelled(isCancelled)) return null
        val exists = file.exists()
        val fileBytes = if (exists) file.length() else 0L
        // A missing file and an empty file are both rejected here, so later steps can assume at
        // least one byte.
        if (!exists || fileBytes == 0L) {
            Timber.tag(TAG).w(
                "ttsId=%s TTS 文件不可用 exists=%s fileBytes=%d",
                traceId ?: NO_TRACE_ID,
                exists,
                fileBytes,
            )
            return null
        }
        return try {
            val header = ByteArray(FILE_HEADER_SIZE)
            if (isTtsDecodeCancelled(isCancelled)) return null
            // Returning from inside use still closes the stream, because use closes it in a
            // finally block.
            val headerReadCount = FileInputStream(file).use { input ->
                if (isTtsDecodeCancelled(isCancelled)) return null
                val bytesRead = input.read(header)
                if (isTtsDecodeCancelled(isCancelled)) return null
                bytesRead
            }
            // A file shorter than four bytes yields a shorter header, for example 3 bytes for a
            // 3-byte file, so sniffFormat never sees unread zero padding.
            val headerBytes = if (headerReadCount > 0) header.copyOf(headerReadCount) else ByteArray(0)
            val format = sniffFormat(headerBytes)
            Timber.tag(TAG).i(
                "ttsId=%s TTS 文件识别 format=%s fileBytes=%d",
                traceId ?: NO_TRACE_ID,
                format.name,
                fileBytes,
            )
            val pcm = when (format) {
                TtsFileFormat.PCM -> readFileInChunks(file, isCancelled)
                TtsFileFormat.WAV -> {
                    // A cancelled chunked read returns null straight out of readAsPcm rather than
                    // being treated as invalid PCM.
                    val allBytes = readFileInChunks(file, isCancelled) ?: return null
                    // A WAV file of 44 bytes or less has no samples, so null is passed on to the
                    // validity check and logged as invalid.
                    if (allBytes.size > WAV_HEADER_SIZE) allBytes.copyOfRange(WAV_HEADER_SIZE, allBytes.size) else null
                }
                TtsFileFormat.MP3, TtsFileFormat.OGG -> decodeCompressedAudioToPcm(file, traceId, fileBytes, isCancelled)
            }
            // Cancellation that lands during decoding is not reported as invalid PCM.
            if (isTtsDecodeCancelled(isCancelled)) return null
            val validPcm = valid16BitPcmOrNull(pcm)
            if (validPcm == null) {
                Timber.tag(TAG).w(
                    "ttsId=%s TTS PCM 无效 format=%s pcmBytes=%d",
                    traceId ?: NO_TRACE_ID,
                    format.name,
                    pcm?.size ?: 0,
                )
                return null
            }
            Timber.tag(TAG).i(
                "ttsId=%s TTS PCM 就绪 format=%s pcmBytes=%d",
                traceId ?: NO_TRACE_ID,
                format.name,
                validPcm.size,
            )
            validPcm
        } catch (e: Exception) {
            // Failures caused by cancellation are dropped silently; only real errors are logged.
            if (!isTtsDecodeCancelled(isCancelled)) {
                Timber.tag(TAG).w("ttsId=%s 读取 TTS 文件失败 type=%s fileBytes=%d", traceId ?: NO_TRACE_ID, decodeErrorType(e), fileBytes)
            }
            null
        }
    }

    /**
     * Reads the whole file in 8 KiB pieces, checking cancellation after each read and write, so
     * large files can be abandoned partway.
     */
    private fun readFileInChunks(file: File, isCancelled: () -> Boolean): ByteArray? {
        if (isTtsDecodeCancelled(isCancelled)) return null
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(READ_BUFFER_SIZE)
        FileInputStream(file).use { input ->
            while (true) {
                if (isTtsDecodeCancelled(isCancelled)) return null
                val bytesRead = input.read(buffer)
                if (isTtsDecodeCancelled(isCancelled)) return null
                // read returns -1 only at end of file; a zero-byte read loops again.
                if (bytesRead < 0) break
                output.write(buffer, 0, bytesRead)
                if (isTtsDecodeCancelled(isCancelled)) return null
            }
        }
        if (isTtsDecodeCancelled(isCancelled)) return null
        val bytes = output.toByteArray()
        if (isTtsDecodeCancelled(isCancelled)) return null
        return bytes
    }

    /**
     * 通过 MediaCodec 将 MP3/OGG 等压缩音频解码为 16kHz mono PCM。
     */
    private fun decodeCompressedAudioToPcm(
        file: File,
        traceId: Long?,
        fileBytes: Long,
        isCancelled: () -> Boolean,
    ): ByteArray? {
        if (isTtsDecodeCancelled(isCancelled)) return null
        var extractor = MediaExtractor()
        var stage = "extractor_init"
        var mime = "unknown"
        var codecName = "unknown"
        var decoder: MediaCodec? = null
        var inputBufferCount = 0
        var inputByteCount = 0L
        var outputBufferCount = 0
        var outputByteCount = 0L
        // Every return inside this try, including cancellation, still runs the finally block that
        // releases the decoder and extractor.
        return try {
            if (isTtsDecodeCancelled(isCancelled)) return null
            stage = "set_data_source"
            extractor.setDataSource(file.absolutePath)
            if (isTtsDecodeCancelled(isCancelled)) return null
            stage = "find_audio_track"
            // Picks the first track whose MIME type starts with audio/; null also comes back when
            // cancelled during the scan.
            val trackIndex = findAudioTrack(extractor, isCancelled)
            if (trackIndex == null) {
                Timber.tag(TAG).w(
                    "ttsId=%s 压缩音频无可用音轨 stage=%s fileBytes=%d tracks=%d",
                    traceId ?: NO_TRACE_ID,
                    stage,
                    fileBytes,
                    extractor.trackCount,
                )
                return null
            }
            if (isTtsDecodeCancelled(isCancelled)) return null

            val format = extractor.getTrackFormat(trackIndex)
            // A missing MIME key is mapped to the same placeholder that the check below rejects.
            mime = format.getString(MediaFormat.KEY_MIME) ?: "unknown"
            if (mime == "unknown") {
                Timber.tag(TAG).w(
                    "ttsId=%s 压缩音频 MIME 缺失 stage=%s fileBytes=%d track=%d",
                    traceId ?: NO_TRACE_ID,
                    stage,
                    fileBytes,
                    trackIndex,
                )
                return null
            }
            extractor.selectTrack(trackIndex)
            if (isTtsDecodeCancelled(isCancelled)) return null

            stage = "create_decoder"
            // The decoder is stored in the outer variable at once so the finally block releases it
            // even if configure or start throws.
            val createdDecoder = MediaCodec.createDecoderByType(mime)
            decoder = createdDecoder
            // Reading the codec name must not abort decoding, so any failure just logs unknown.
            codecName = runCatching { createdDecoder.name }.getOrDefault("unknown")
            Timber.tag(TAG).i(
                "ttsId=%s 压缩音频解码器就绪 mime=%s codec=%s fileBytes=%d sampleRate=%d channels=%d",
                traceId ?: NO_TRACE_ID,
                mime,
                codecName,
                fileBytes,
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            )
            if (isTtsDecodeCancelled(isCancelled)) return null
            stage = "configure_decoder"
            createdDecoder.configure(format, null, null, 0)
            if (isTtsDecodeCancelled(isCancelled)) return null
            stage = "start_decoder"
            createdDecoder.start()
            if (isTtsDecodeCancelled(isCancelled)) return null

            val pcmOutput = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var inputEos = false
            val decodeWatchdog = DecodeProgressWatchdog(DECODE_STALL_TIMEOUT_NANOS)
            // Initial guesses from the track format; the decoder's own output format replaces them
            // if it reports a change.
            var outputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var outputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            while (true) {
                if (isTtsDecodeCancelled(isCancelled)) return null
                // Once end of stream has been queued, the loop only drains output until the
                // decoder echoes the end flag.
                if (!inputEos) {
                    stage = "queue_input"
                    if (isTtsDecodeCancelled(isCancelled)) return null
                    val inputIndex = createdDecoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (isTtsDecodeCancelled(isCancelled)) return null
                    if (inputIndex >= 0) {
                        val inputBuf = createdDecoder.getInputBuffer(inputIndex)
                            ?: throw IllegalStateException("压缩音频解码器返回空输入缓冲区")
                        if (isTtsDecodeCancelled(isCancelled)) return null
                        val sampleSize = extractor.readSampleData(inputBuf, 0)
                        if (isTtsDecodeCancelled(isCancelled)) return null
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer carrying the end-of-stream flag is queued instead.
                        if (sampleSize < 0) {
                            createdDecoder.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputEos = true
                        } else {
                            // sampleTime is read before advance so the timestamp belongs to the
                            // sample just copied.
                            createdDecoder.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                extractor.sampleTime,
                                0,
                            )
                            extractor.advance()
                            inputBufferCount += 1
                            inputByteCount += sampleSize.toLong()
                        }
                        if (isTtsDecodeCancelled(isCancelled)) return null
                        // Queuing input, including the end marker, counts as progress and resets
                        // the stall timer.
                        decodeWatchdog.markProgress()
                    }
                }

                if (isTtsDecodeCancelled(isCancelled)) return null
                stage = "dequeue_output"
                val outputIndex = createdDecoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                // The decoder's actual output rate and channel count can differ from the
                // container's track format, and the later normalization must use these values.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (isTtsDecodeCancelled(isCancelled)) return null
                    val newFormat = createdDecoder.outputFormat
                    outputSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    outputChannels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    decodeWatchdog.markProgress()
                } else if (outputIndex >= 0) {
                    // 无论成功、取消还是异常，都要归还输出缓冲区
                    try {
                        if (isTtsDecodeCancelled(isCancelled)) return null
                        val outputBuf = createdDecoder.getOutputBuffer(outputIndex)
                        if (outputBuf != null && info.size > 0) {
                            val end = info.offset + info.size
                            // Rejects a range outside the buffer; for example offset 0 and size
                            // 4096 pass only if capacity is at least 4096, and an int overflow in
                            // end is caught by end < offset.
                            if (info.offset < 0 || end < info.offset || end > outputBuf.capacity()) {
                                throw IllegalStateException("压缩音频输出缓冲区范围无效")
                            }
                            val chunk = ByteArray(info.size)
                            // A duplicate is used so moving position and limit leaves the
                            // codec-owned buffer untouched; calling them through Buffer binds to
                            // methods present on all Android runtimes rather than ByteBuffer
                            // overloads from newer JDKs.
                            val buffer = outputBuf.duplicate()
                            (buffer as Buffer).position(info.offset)
                            (buffer as Buffer).limit(end)
                            buffer.get(chunk)
                            pcmOutput.write(chunk)
                            outputBufferCount += 1
                            outputByteCount += info.size
                            if (isTtsDecodeCancelled(isCancelled)) return null
                            decodeWatchdog.markProgress()
                        }
                    } finally {
                        createdDecoder.releaseOutputBuffer(outputIndex, false)
                    }
                    // The end flag is checked after the buffer is released, so the loop ends even
                    // when that last buffer carries no data.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
                if (isTtsDecodeCancelled(isCancelled)) return null
                // Throws when neither input nor output has advanced for five seconds, which the
                // catch block logs as a decode failure.
                if (decodeWatchdog.hasTimedOut()) throw IllegalStateException("压缩音频解码连续五秒无进展")
            }

            if (isTtsDecodeCancelled(isCancelled)) return null
            stage = "normalize_pcm"
            val normalized = normalizeTo16kMono(
                pcmOutput.toByteArray(),
                outputSampleRate,
                outputChannels,
                isCancelled,
            )
            Timber.tag(TAG).i(
                "ttsId=%s 压缩音频解码完成 mime=%s codec=%s fileBytes=%d inputBuffers=%d inputBytes=%d outputBuffers=%d outputBytes=%d sampleRate=%d channels=%d pcmBytes=%d",
                traceId ?: NO_TRACE_ID,
                mime,
                codecName,
                fileBytes,
                inputBufferCount,
                inputByteCount,
                outputBufferCount,
                outputByteCount,
                outputSampleRate,
                outputChannels,
                normalized.size,
            )
            normalized
        } catch (e: Exception) {
            if (!isTtsDecodeCancelled(isCancelled)) {
                if (e is MediaCodec.CodecException) {
                    Timber.tag(TAG).w(
                        "ttsId=%s 压缩音频解码失败 stage=%s type=%s mime=%s codec=%s fileBytes=%d inputBuffers=%d inputBytes=%d outputBuffers=%d outputBytes=%d diagnostic=%s errorCode=%d recoverable=%s transient=%s",
                        traceId ?: NO_TRACE_ID,
                        stage,
                        decodeErrorType(e),
                        mime,
                        codecName,
                        fileBytes,
                        inputBufferCount,
                        inputByteCount,
                        outputBufferCount,
                        outputByteCount,
                        e.diagnosticInfo,
                        e.errorCode,
                        e.isRecoverable,
                        e.isTransient,
                    )
                } else {
                    Timber.tag(TAG).w(
                        "ttsId=%s 压缩音频解码失败 stage=%s type=%s mime=%s codec=%s fileBytes=%d inputBuffers=%d inputBytes=%d outputBuffers=%d outputBytes=%d",
                        traceId ?: NO_TRACE_ID,
                        stage,
                        decodeErrorType(e),
                        mime,
                        codecName,
                        fileBytes,
                        inputBufferCount,
                        inputByteCount,
                        outputBufferCount,
                        outputByteCount,
                    )
                }
            }
            null
        } finally {
            // Each teardown call is wrapped separately so a failing stop, for example on a decoder
            // that never started, does not skip release.
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun findAudioTrack(extractor: MediaExtractor, isCancelled: () -> Boolean): Int? {
        for (i in 0 until extractor.trackCount) {
            if (isTtsDecodeCancelled(isCancelled)) return null
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) return i
        }
        return null
    }

    /**
     * 将解码得到的 PCM 转为 16kHz 单声道 16-bit PCM。
     */
    internal fun normalizeTo16kMono(
        pcm: ByteArray,
        sampleRate: Int,
        channels: Int,
        isCancelled: () -> Boolean = { false },
    ): ByteArray {
        if (isTtsDecodeCancelled(isCancelled)) return ByteArray(0)
        if (pcm.isEmpty() || sampleRate <= 0 || channels <= 0) return ByteArray(0)
        // Requires at least one sample per channel; for example 3 bytes with 2 channels gives 3 /
        // 2 = 1 < 2 and returns empty.
        if (channels > pcm.size / 2) return ByteArray(0)

        val bytesPerFrame = channels * 2
        // Trailing bytes that do not fill a whole frame are dropped.
        val numFrames = pcm.size / bytesPerFrame
        if (numFrames == 0) return ByteArray(0)
        val mono = ByteArray(numFrames * 2)
        for (i in 0 until numFrames) {
            if (i % NORMALIZE_CANCEL_CHECK_FRAMES == 0 && isTtsDecodeCancelled(isCancelled)) return ByteArray(0)
            val srcOff = i * bytesPerFrame
            val dstOff = i * 2
            // With 2 channels bytesPerFrame is 4, so frame i copies bytes 4i and 4i+1, the first
            // channel's sample.
            mono[dstOff] = pcm[srcOff]
            mono[dstOff + 1] = pcm[srcOff + 1]
        }
        if (isTtsDecodeCancelled(isCancelled)) return ByteArray(0)

        // Input already at 16 kHz is returned after channel reduction without resampling.
        if (sampleRate == TARGET_SAMPLE_RATE) return mono

        val outputFrames = numFrames * TARGET_SAMPLE_RATE.toLong() / sampleRate
        // The limit keeps outputFrames * 2 within Int range for the byte array size.
        if (outputFrames <= 0L || outputFrames > Int.MAX_VALUE / 2) return ByteArray(0)
        val resampled = ByteArray(outputFrames.toInt() * 2)
        for (outFrame in 0 until outputFrames.toInt()) {
            if (outFrame % NORMALIZE_CANCEL_CHECK_FRAMES == 0 && isTtsDecodeCancelled(isCancelled)) return ByteArray(0)
            val srcFrame = (outFrame.toLong() * sampleRate / TARGET_SAMPLE_RATE)
                .toInt()
                .coerceAtMost(numFrames - 1)
            val srcOff = srcFrame * 2
            val dstOff = outFrame * 2
            resampled[dstOff] = mono[srcOff]
            resampled[dstOff + 1] = mono[srcOff + 1]
        }
        if (isTtsDecodeCancelled(isCancelled)) return ByteArray(0)
        return resampled
    }
}
