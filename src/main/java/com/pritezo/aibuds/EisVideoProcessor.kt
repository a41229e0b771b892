/*
 * Decodes the first video track of an MP4, stabilizes each frame with a native EIS library, and
 * re-encodes the result at a smaller size into a new file next to the input, copying any audio
 * track after the video. It runs as one pass: the extractor feeds the decoder, each decoded Image
 * is flattened into an I420-style buffer, the EIS call writes into a smaller output buffer, and
 * YuvToMp4Encoder encodes that buffer. The EIS path is either gyro-based or image-based, picked by
 * the constructor flag, and that same flag later decides which native release call runs. Any
 * failure deletes the new file and returns the input file unchanged.
 */
package com.pritezo.aibuds

import android.content.Context
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.ParcelFileDescriptor
import android.util.Log
import com.pritezo.tool.aweis.AssetsUtils
import com.pritezo.tool.aweis.AwEisCommonJni
import com.pritezo.tool.aweis.AwEisGyroJni
import com.pritezo.tool.aweis.AwEisImgJni
import com.pritezo.tool.aweis.YuvToMp4Encoder
import java.io.File
import java.nio.ByteBuffer
import timber.log.Timber

/**
 * useGyro selects AwEisGyroJni or AwEisImgJni for init, per-frame run and release, and sets the
 * "gyro" or "img" prefix of the output file name.
 */
class EisVideoProcessor(private val context: Context, private val useGyro: Boolean = false) {
    private val TAG = "EisVideoFixed"

    // 缓冲区
    private lateinit var outputArray: ByteArray
    /**
     * Both buffers are reallocated on every process call from that video's sizes. yuvConvertBuffer
     * receives the decoded source frame and outputArray receives the stabilized, smaller frame.
     * Calls to process on one instance therefore share them and must not overlap.
     */
    private lateinit var yuvConvertBuffer: ByteArray

    /**
     * Rounds up to the next multiple of alignment with integer division. For example, alignTo(200,
     * 16) = (215 / 16) * 16 = 13 * 16 = 208, and alignTo(208, 16) stays 208.
     */
    private fun alignTo(value: Int, alignment: Int): Int {
        return ((value + alignment - 1) / alignment) * alignment
    }

    /**
     * Returns the new stabilized MP4 on success. On a fatal error, an EIS result of -5, an encoder
     * release error, or zero encoded frames, it returns inputFile itself. Callers can only tell
     * success by comparing the returned File with the input.
     */
    fun process(inputFile: File): File {
        var decoder: MediaCodec? = null
        var extractor: MediaExtractor? = null
        var encoder: YuvToMp4Encoder? = null
        var pfd: ParcelFileDescriptor? = null
        var eisContext = 0L

        try {
            extractor = MediaExtractor().apply {
                setDataSource(inputFile.absolutePath)
            }

            // selectVideoTrack also selects the track on the extractor, which readSampleData in
            // the loop below depends on; a file with no video track fails the require and ends in
            // the outer catch.
            val videoTrack = selectVideoTrack(extractor)
            require(videoTrack >= 0) { "No video track found" }

            val format = extractor.getTrackFormat(videoTrack)
            val mime = format.getString(MediaFormat.KEY_MIME)!!

            decoder = MediaCodec.createDecoderByType(mime)
            decoder.apply {
                val caps = codecInfo.getCapabilitiesForType(mime)
                val formats = caps.colorFormats

                // ✅ 优先使用YUV420Planar，否则使用YUV_420_888（灵活格式）
                val colorFormat = if (formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                } else {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                }
                // Writing KEY_COLOR_FORMAT into the track format asks the decoder for that output
                // layout. The same format object is read again below for width and height.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)

                configure(format, null, null, 0)
                start()
            }

            // ✅ 获取解码器输出格式
            val decoderOutputFormat = decoder.outputFormat
            // This is read immediately after start(), and its value drives the encoder's input
            // layout. If the key is absent, getInteger throws and the outer catch returns the
            // input file.
            val decoderColorFormat = decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)
            Log.d(TAG, "Decoder output color format: $decoderColorFormat")

            // 获取视频参数
            val srcWidth = format.getInteger(MediaFormat.KEY_WIDTH)
            val srcHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
            // Tracks without KEY_FRAME_RATE are encoded as 30 fps.
            val frameRate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                format.getInteger(MediaFormat.KEY_FRAME_RATE)
            } else {
                30
            }

            // ✅ 对齐到16的倍数
            val outWidth = alignTo((srcWidth * 0.8f).toInt(), 16)
            // Output is 80% of the source in each dimension, rounded up to 16. A 1920x1080 source
            // gives 1536x864, both already multiples of 16.
            val outHeight = alignTo((srcHeight * 0.8f).toInt(), 16)

            // ✅ 分配缓冲区
            val outputSize = outWidth * outHeight * 3 / 2
            // YUV 4:2:0 needs width*height luma bytes plus half that again for chroma. For
            // 1536x864 that is 1,327,104 * 3 / 2 = 1,990,656 bytes.
            outputArray = ByteArray(outputSize)

            // ✅ 预分配YUV转换缓冲区（大小为输入帧）
            val inputSize = srcWidth * srcHeight * 3 / 2
            // For a 1920x1080 source this is 3,110,400 bytes, which matches what
            // convertImageToYuv420ByteArrayOptimized writes when the crop rectangle covers the
            // full frame.
            yuvConvertBuffer = ByteArray(inputSize)

            Log.d(TAG, "Decoder configured: ${srcWidth}x${srcHeight} -> ${outWidth}x${outHeight}, fps=$frameRate")

            // Common native init gets the cache directory first, then exactly one EIS context is
            // created. The returned Long handle is used by every nativeRun and by the release in
            // both cleanup paths.
            AwEisCommonJni.nativeInit(context.cacheDir.absolutePath)

            // 初始化EIS
            eisContext = if(useGyro){
                val assetsUtils = AssetsUtils(context)
                val configPath = assetsUtils.useAssets("gyro/AW_EIS110_V821_Tdk8M.cfg").absolutePath
                val gyroPath = assetsUtils.useAssets("gyro/gyro-19700101000001933.txt").absolutePath
                val framePath = assetsUtils.useAssets("gyro/frame-19700101000001933.txt").absolutePath
                // The gyro context receives the source and output sizes and three files copied out
                // of assets by AssetsUtils.useAssets.
                AwEisGyroJni.nativeInit(srcWidth, srcHeight, outWidth, outHeight, 0, outWidth, outHeight, configPath, gyroPath, framePath)
            }else{
                val assetsUtils = AssetsUtils(context)
                val licensePath = assetsUtils.useAssets("image/eis_img_license.lic").absolutePath
                // The image-based context receives the source and output sizes and a license file
                // path taken from assets.
                AwEisImgJni.nativeInit(120, 0.1, srcWidth, srcHeight, 0, outWidth, outHeight, licensePath)
            }


            // A zero handle means init failed. The exception goes to the outer catch, which runs
            // cleanup and returns the input file.
            if (eisContext == 0L) {
                throw IllegalArgumentException("EIS init failed")
            }
            Timber.tag(TAG).d("EIS context initialized: $eisContext")

            // ✅ 创建输出文件
            val outputFile = File(
                inputFile.parent,
                "${if(useGyro) "gyro" else "img"}_${inputFile.nameWithoutExtension}_${System.currentTimeMillis()}.mp4"
            )
            // The output file is created, or truncated if it exists, and opened read-write. Its
            // descriptor stays open until the encoder has been released.
            pfd = ParcelFileDescriptor.open(
                outputFile,
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            )

            // 获取音频格式
            val audioTrack = findAudioTrack(extractor)
            // Only the first audio track's format is passed to the encoder. Audio samples are
            // copied only after all video has been encoded.
            val audioFormat = if (audioTrack >= 0) {
                extractor.getTrackFormat(audioTrack).also {
                    Log.d(TAG, "Audio format: $it")
                }
            } else null

            // ✅ 使用解码器输出的颜色格式初始化编码器
            encoder = YuvToMp4Encoder(decoderColorFormat, audioFormat, outWidth, outHeight, frameRate, pfd!!.fileDescriptor)
            // If init fails, the half-made output file is deleted and the exception is rethrown to
            // the outer catch.
            encoder.apply {
                try {
                    init()
                    Timber.tag(TAG).i("Encoder initialized successfully")
                } catch (e: Exception) {
                    outputFile.delete()
                    Timber.tag(TAG).w("Failed to initialize encoder$e")
                    throw e
                }
            }

            // 主处理循环
            val info = MediaCodec.BufferInfo()
            // inputEOS stops feeding the decoder, and the loop ends only when the decoder itself
            // reports end-of-stream on an output buffer.
            var inputEOS = false
            var outputEOS = false
            var frameCount = 0
            val startTime = System.currentTimeMillis()

            while (!outputEOS) {
                // ✅ 输入帧
                if (!inputEOS) {
                    // Both dequeue calls wait at most 10,000 µs, so one iteration can feed one
                    // sample and drain one output.
                    val inputIndex = decoder.dequeueInputBuffer(10000)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples on the
                            // selected track. An empty buffer flagged END_OF_STREAM is queued so
                            // the decoder can flush its remaining frames.
                            if (sampleSize >= 0) {
                                decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                                extractor.advance()
                            } else {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                Log.d(TAG, "Input EOS reached")
                                inputEOS = true
                            }
                        }
                    }
                }

                // ✅ 处理输出帧
                val outputIndex = decoder.dequeueOutputBuffer(info, 10000)
                // Negative codes other than the two handled below match no branch and are skipped.
                when {
                    outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        if (inputEOS) {
                            // After input ends, an empty poll sleeps 10 ms before retrying while
                            // the decoder drains.
                            Thread.sleep(10)
                        }
                    }

                    // A format change is only logged. The encoder keeps the color format captured
                    // right after start().
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = decoder.outputFormat
                        Log.d(TAG, "Output format changed: $newFormat")

                        // ✅ 记录新的颜色格式
                        if (newFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                            val newColorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                            Log.d(TAG, "New color format: $newColorFormat")
                        }
                    }

                    outputIndex >= 0 -> {
                        try {
                            // The flag is read from info before the buffer is released, because a
                            // buffer can carry both the last frame and END_OF_STREAM.
                            val isEOS = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0

                            // Zero-size buffers, such as a bare EOS buffer, skip the Image work
                            // but are still released below.
                            if (info.size > 0) {
                                // ✅ 获取输出图像
                                val image = decoder.getOutputImage(outputIndex)

                                if (image == null) {
                                    Log.w(TAG, "getOutputImage returned null for buffer $outputIndex")
                                } else {
                                    try {
                                        // ✅ 验证图像格式
                                        if (image.format == android.graphics.ImageFormat.YUV_420_888) {
                                            // ✅ 转换为YUV420字节数组
                                            convertImageToYuv420ByteArrayOptimized(image, yuvConvertBuffer)

                                            // ✅ 调用EIS处理
                                            val result = if(useGyro){
                                                // The input format is always given as planar (mapped
                                                // to 0), because the conversion step always writes
                                                // separate Y, U and V planes whatever the decoder's
                                                // layout. The output format follows the encoder so
                                                // outputArray matches what encodeFrame expects.
                                                AwEisGyroJni.nativeRun(
                                                    eisContext,
                                                    yuvConvertBuffer,
                                                    mapColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
                                                    outputArray,
                                                    mapColorFormat(encoder.getColorFormat())
                                                )
                                            }else{
                                                AwEisImgJni.nativeRun(
                                                    eisContext,
                                                    yuvConvertBuffer,
                                                    mapColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
                                                    outputArray,
                                                    mapColorFormat(encoder.getColorFormat())
                                                )
                                            }

                                            // Only a 0 result is encoded, with the decoder's
                                            // presentation time. Other codes drop the frame,
                                            // except -5, which stops the whole job.
                                            if (result == 0) {
                                                // ✅ 编码处理后的帧
                                                encoder.encodeFrame(outputArray, info.presentationTimeUs)
                                                frameCount++

                                                // 日志
                                                if (frameCount % 30 == 0) {
                                                    // The average rate counts from loop start. For
                                                    // example, 60 frames after 2,000 ms logs 60 * 1000 /
                                                    // 2000 = 30.00.
                                                    val elapsed = System.currentTimeMillis() - startTime
                                                    val fps = if (elapsed > 0) frameCount * 1000f / elapsed else 0f
                                                    Log.d(TAG, "Frame $frameCount, FPS: ${String.format("%.2f", fps)}, PTS: ${info.presentationTimeUs / 1000}ms")
                                                }
                                            } else {
                                                Timber.tag(TAG).w("EIS processing failed with code: $result")
                                                // This path frees everything through cleanup,
                                                // deletes the partial output and returns the
                                                // original file, so the normal cleanup below never
                                                // runs.
                                                if (result == -5) {
                                                    cleanup(decoder, extractor, encoder, eisContext, pfd)
                                                    outputFile.delete()
                                                    return inputFile
                                                }
                                            }
                                        } else {
                                            Log.w(TAG, "Unexpected image format: ${image.format}")
                                        }
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Error processing frame $frameCount", e)
                                    }
                                    // ✅ 强制关闭Image对象
                                    image.close()
                                }
                            }

                            // ✅ 释放输出缓冲区
                            decoder.releaseOutputBuffer(outputIndex, false)

                            // End-of-stream is acted on only after the Image is closed and the
                            // buffer released, so the last frame is still encoded.
                            if (isEOS) {
                                outputEOS = true
                                Log.d(TAG, "Output EOS reached, total frames: $frameCount")
                            }
                        } catch (e: Exception) {
                            // A failure anywhere above, including in releaseOutputBuffer itself,
                            // is logged. The loop continues, and the buffer is released again
                            // here.
                            Log.e(TAG, "Error processing output buffer $outputIndex", e)
                            // ✅ 确保释放缓冲区
                            decoder.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                }
            }

            Timber.tag(TAG).i("Video processing completed, total frames: $frameCount")

            // 复制音频
            if (audioTrack >= 0 && audioFormat != null) {
                Log.d(TAG, "Copying audio track...")
                var audioFrameCount = 0
                try {
                    // The extractor is reused for audio: video is unselected, audio selected, and
                    // it rewinds to the start so samples are read from time 0.
                    extractor.unselectTrack(videoTrack)
                    extractor.selectTrack(audioTrack)
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

                    // One fixed 1 MiB heap buffer is reused for every sample. clear() resets
                    // position and limit before each read.
                    val audioBuffer = ByteBuffer.allocate(1024 * 1024)
                    val audioInfo = MediaCodec.BufferInfo()

                    while (true) {
                        audioBuffer.clear() // ✅ 确保每次都清空
                        val sampleSize = extractor.readSampleData(audioBuffer, 0)
                        if (sampleSize < 0) break

                        // Timestamps and flags are copied straight from the extractor, so audio
                        // keeps its source timing.
                        audioInfo.presentationTimeUs = extractor.sampleTime
                        audioInfo.flags = extractor.sampleFlags
                        audioInfo.size = sampleSize
                        audioInfo.offset = 0

                        try {
                            // A write failure stops the copy, but samples already written stay in
                            // the file.
                            encoder.writeSampleData(audioBuffer, audioInfo)
                            audioFrameCount++
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to write audio frame $audioFrameCount", e)
                            break
                        }

                        extractor.advance()
                    }
                    Timber.tag(TAG).i("Audio frames copied: $audioFrameCount")
                } catch (e: Exception) {
                    Timber.tag(TAG).i("Audio copying failed $e")
                }
            }

            // ✅ 清理资源
            Timber.tag(TAG).i("Starting cleanup...")

            // Normal-path teardown frees decoder, extractor, EIS context, encoder, then the
            // descriptor. Each step has its own try, so one failure does not skip the rest.
            try {
                decoder?.let {
                    it.stop()
                    it.release()
                    Log.d(TAG, "Decoder released")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing decoder", e)
            }

            try {
                extractor?.release()
                Log.d(TAG, "Extractor released")
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing extractor", e)
            }

            try {

                if (eisContext != 0L) {
                    if(useGyro){
                        AwEisGyroJni.nativeRelease(eisContext)
                    }else{
                        AwEisImgJni.nativeRelease(eisContext)
                    }

                    Log.d(TAG, "EIS context released")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing EIS", e)
            }

            // Only an encoder release failure, or encoding no frames at all, rejects the result.
            // An audio copy failure does not.
            var encoderFailed = false
            try {
                encoder.release()
                Log.d(TAG, "Encoder released")
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing encoder", e)
                encoderFailed = true
            }

            try {
                pfd?.close()
                Log.d(TAG, "File descriptor closed")
            } catch (e: Exception) {
                Log.e(TAG, "Error closing pfd", e)
            }

            // The output is discarded and the caller gets the unprocessed input back.
            if (encoderFailed || frameCount == 0) {
                outputFile.delete()
                return inputFile
            }

            Log.d(TAG, "Process done, output: ${outputFile.absolutePath}")
            return outputFile

        } catch (e: Throwable) {
            Log.e(TAG, "Fatal error in process()", e)
            cleanup(decoder, extractor, encoder, eisContext, pfd)
            return inputFile
        }
    }

    /**
     * ✅ 优化的Image转YUV420ByteArray
     * @param image 包含YUV_420_888格式的Image对象
     * @param out 输出的ByteArray缓冲区
     */
    private fun convertImageToYuv420ByteArrayOptimized(image: Image, out: ByteArray) {
        // Writes Y, then U, then V planes tightly packed from offset 0. For a 1920x1080 crop, Y
        // fills bytes 0 to 2,073,599, U starts at 2,073,600, and V at 2,592,000, each chroma plane
        // being 960x540 = 518,400 bytes.
        require(image.format == android.graphics.ImageFormat.YUV_420_888) {
            "Expected YUV_420_888 but got ${image.format}"
        }

        val crop = image.cropRect
        val width = crop.width()
        val height = crop.height()
        val planes = image.planes

        require(planes.size >= 3) {
            "Expected 3 planes but got ${planes.size}"
        }

        var offset = 0
        // Only the crop area is copied, so the result is sized from cropRect rather than from the
        // buffer dimensions.
        val requiredSize = width * height * 3 / 2
        require(out.size >= requiredSize) {
            "Output array too small: ${out.size} < $requiredSize"
        }

        // The offset advances by each plane's nominal size, so V always lands right after U even
        // if a plane copy stopped early.
        try {
            // ✅ 提取Y平面
            offset += copyPlaneOptimized(planes[0], crop, out, offset, width, height)

            // ✅ 提取U平面
            offset += copyPlaneOptimized(planes[1], crop, out, offset, width / 2, height / 2)

            // ✅ 提取V平面
            offset += copyPlaneOptimized(planes[2], crop, out, offset, width / 2, height / 2)
        } catch (e: Exception) {
            Timber.tag(TAG).i("Error converting image to YUV420, $e")
            throw e
        }
    }

    /**
     * ✅ 优化的平面复制
     * @return 该平面在输出中占用的字节数
     */
    private fun copyPlaneOptimized(
        plane: Image.Plane,
        crop: Rect,
        out: ByteArray,
        outOffset: Int,
        outRowWidth: Int,
        outRows: Int
    ): Int {
        // Reads one plane of outRowWidth x outRows samples from the crop origin into out starting
        // at outOffset, honoring the plane's row and pixel strides.
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        // The crop origin is halved only for subsampled chroma, which is detected when the
        // requested width is half the crop width. For crop.left=8, crop.top=4, rowStride=1920 and
        // pixelStride=2, xStart=4, yStart=2 and bufferOffset=2*1920+4*2=3,848.
        val xStart = crop.left / (if (outRowWidth * 2 == crop.width()) 2 else 1)
        val yStart = crop.top / (if (outRows * 2 == crop.height()) 2 else 1)

        val bufferOffset = yStart * rowStride + xStart * pixelStride

        // 边界检查
        if (bufferOffset < 0 || bufferOffset >= buffer.capacity()) {
            Log.e(TAG, "Invalid buffer position: $bufferOffset (capacity: ${buffer.capacity()})")
            // An out-of-range start skips the copy but still reports the nominal size, keeping the
            // caller's plane offsets fixed.
            return outRowWidth * outRows
        }

        buffer.position(bufferOffset)

        var outPos = outOffset

        try {
            // 如果像素是连续的且行跨度等于宽度，可以批量复制
            if (pixelStride == 1 && rowStride == outRowWidth) {
                // With no padding between rows or pixels, the whole plane is one contiguous run
                // and is read with a single get.
                val totalBytes = outRowWidth * outRows
                if (buffer.remaining() >= totalBytes && outPos + totalBytes <= out.size) {
                    buffer.get(out, outPos, totalBytes)
                    return totalBytes
                }
            } else {
                // 逐行复制
                if (pixelStride == 1) {
                    // 快速路径
                    for (row in 0 until outRows) {
                        // Rows are padded, so each row is located by rowStride and read as one
                        // block. Copying stops at the first row that would run past the buffer or
                        // the output.
                        val rowStart = row * rowStride + bufferOffset
                        if (rowStart + outRowWidth <= buffer.capacity() &&
                            outPos + outRowWidth <= out.size) {
                            buffer.position(rowStart)
                            buffer.get(out, outPos, outRowWidth)
                            outPos += outRowWidth
                        } else {
                            Log.w(TAG, "Buffer overflow prevented at row $row")
                            break
                        }
                    }
                } else {
                    // 慢速路径
                    for (row in 0 until outRows) {
                        for (col in 0 until outRowWidth) {
                            // Interleaved samples (pixelStride > 1, as in semi-planar chroma) are
                            // picked one by one, for example every second byte when pixelStride is
                            // 2.
                            val bufPos = row * rowStride + bufferOffset + col * pixelStride
                            if (bufPos < buffer.capacity() && outPos < out.size) {
                                buffer.position(bufPos)
                                if (buffer.hasRemaining()) {
                                    out[outPos++] = buffer.get()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error copying plane", e)
        }
        // The reported size is always outRowWidth * outRows, however many bytes were actually
        // written.
        return outRowWidth * outRows
    }

    /**
     * Picks the first track whose MIME type starts with "video/", selects it on the extractor, and
     * returns its index, or -1 if there is none.
     */
    private fun selectVideoTrack(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) {
                extractor.selectTrack(i)
                Log.d(TAG, "Selected video track $i: $mime")
                return i
            }
        }
        return -1
    }

    /**
     * Same search for "audio/" but without selecting the track; the audio copy in process selects
     * it later.
     */
    private fun findAudioTrack(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) {
                Log.d(TAG, "Found audio track $i: $mime")
                return i
            }
        }
        return -1
    }

    // 将MediaCodec颜色格式映射为EIS库使用的格式编号
    private fun mapColorFormat(cf: Int): Int = when (cf) {
        // Semi-planar layouts map to 2. Planar, packed-planar, flexible and any unknown format map
        // to 0.
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar -> 2

        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible -> 0

        else -> {
            Log.w(TAG, "Unknown color format: $cf, using 0 (planar)")
            0
        }
    }

    /**
     * Used by the fatal-error and EIS -5 paths. Every release is wrapped on its own and catches
     * Throwable, and null arguments or a zero EIS handle are skipped, so it works at any point of
     * a partly built pipeline.
     */
    private fun cleanup(
        decoder: MediaCodec?,
        extractor: MediaExtractor?,
        encoder: YuvToMp4Encoder?,
        eisContext: Long,
        pfd: ParcelFileDescriptor?
    ) {
        Log.d(TAG, "Emergency cleanup...")
        try { decoder?.stop() } catch (e: Throwable) { Log.e(TAG, "Decoder stop failed", e) }
        try { decoder?.release() } catch (e: Throwable) { Log.e(TAG, "Decoder release failed", e) }
        try { extractor?.release() } catch (e: Throwable) { Log.e(TAG, "Extractor release failed", e) }
        try { if (eisContext != 0L) {
            if(useGyro){
                AwEisGyroJni.nativeRelease(eisContext)
            }else{
                AwEisImgJni.nativeRelease(eisContext)
            }

        }
        } catch (e: Throwable) { Log.e(TAG, "EIS release failed", e) }
        try { encoder?.release() } catch (e: Throwable) { Log.e(TAG, "Encoder release failed", e) }
        try { pfd?.close() } catch (e: Throwable) { Log.e(TAG, "PFD close failed", e) }
    }
}
