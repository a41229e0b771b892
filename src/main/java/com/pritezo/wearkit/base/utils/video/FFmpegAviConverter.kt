package com.pritezo.wearkit.base.utils.video

import android.graphics.Rect
import com.pritezo.wearkit.base.FFmpegExecutor
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Converts an MP4 into an AVI with MJPEG video and PCM audio using FFmpeg.
 * Crop, scale, mask and rotation are applied in one FFmpeg filter chain.
 */
object FFmpegAviConverter {

    /**
     * The radius is capped at half the shorter side so the rounded rectangle fits; for example,
     * 400x300 with radius 200 uses 150.
     */
    const val DEFAULT_SCALE = 1.5f

    /** Supersampling factor: scale up, mask, scale back down for smooth anti-aliased edges. */
    const val SUPERSAMPLE_FACTOR = 2

    /**
     * Builds an FFmpeg filter that multiplies the RGB channels by a feathered mask
     * (rounded rectangle or circle), or returns null when no mask applies.
     */
    fun buildMaskFilter(
        width: Int,
        height: Int,
        cornerRadius: Int,
        circle: Boolean,
        feather: Float,
    ): String? {
        // Signed distance to the shape edge: negative inside, zero on the edge, positive outside.
        // The circle is centered with diameter min(W,H).
        val sdf: String = if (circle) {
            "hypot(X-W/2,Y-H/2)-min(W,H)/2"
        } else {
            if (cornerRadius <= 0) return null
            val r = minOf(cornerRadius, minOf(width, height) / 2)
            if (r <= 0) return null
            "hypot(max(abs(X-W/2)-(W/2-$r),0),max(abs(Y-H/2)-(H/2-$r),0))+min(max(abs(X-W/2)-(W/2-$r),abs(Y-H/2)-(H/2-$r)),0)-$r"
        }
        // The feather is floored at 0.5 so the divisor below is never zero. Locale.US keeps the
        // decimal point a dot, which the filter expression needs.
        val feather = feather.coerceAtLeast(0.5f)
        val f = "%.2f".format(Locale.US, feather)
        // The ramp spans f pixels centered on the edge: with f=3, distance -1.5 gives 1, distance
        // 0 gives 0.5, and distance +1.5 gives 0.
        val maskFactor = "clip(0.5-($sdf)/$f,0,1)"
        // Process RGB directly (video has no alpha channel)
        return "format=rgb24,geq=r='r(X,Y)*$maskFactor':g='g(X,Y)*$maskFactor':b='b(X,Y)*$maskFactor'"
    }

    /**
     * Builds the video filter chain: optional crop, then either a plain scale or
     * scale up, mask, scale down.
     */
    fun buildVideoFilter(
        videoRect: Rect?,
        width: Int, height: Int,
        cornerRadius: Int,
        circle: Boolean,
    ): String {
        // The crop runs before any scaling, so videoRect is in source pixel coordinates
        // (crop=w:h:x:y).
        val crop = videoRect?.let { r -> "crop=${r.width()}:${r.height()}:${r.left}:${r.top}," }.orEmpty()
        val outW = width; val outH = height
        // Mask on an upscaled canvas; without a mask only scale to the target size.
        val upscaledW = outW * SUPERSAMPLE_FACTOR
        val upscaledH = outH * SUPERSAMPLE_FACTOR
        // The radius is doubled along with the canvas so it keeps its size after scaling down. For
        // example, a 240x240 output with radius 20 is masked at 480x480 with radius 40, and the
        // 3px feather is about 1.5 output pixels.
        val upScaledRadius = cornerRadius * SUPERSAMPLE_FACTOR
        val maskFilter = buildMaskFilter(upscaledW, upscaledH, upScaledRadius, circle, feather = 3.0f)
            ?: return "${crop}scale=$outW:$outH:flags=lanczos"
        return "${crop}scale=${upscaledW}:${upscaledH}:flags=lanczos," +
                "$maskFilter," +
                "scale=$outW:$outH:flags=lanczos"
    }

    fun executeFFmpeg(command: String, tag: String) {
        Timber.i("FFmpegAviConverter.$tag: %s", command)
        try {
            FFmpegExecutor.executor.execute(command)
        } catch (e: IOException) {
            // The message gets the tag added, and the original exception is kept as the cause.
            throw IOException("FFmpeg $tag failed: ${e.message}", e)
        }
    }

    /**
     * For example, 1500 becomes "1.500". Locale.US keeps the dot that FFmpeg expects.
     */
    fun formatSeconds(millis: Long): String = "%.3f".format(Locale.US, millis / 1000.0)

    /**
     * Maps [outputRotate] 0..3 to a clockwise `transpose` filter:
     * none / 90° / 180° / 270°.
     */
    fun rotationFilter(outputRotate: Int): String? = when (outputRotate) {
        1 -> "transpose=1"         // 90° CW
        // A 180° turn is built from two 90° transposes.
        2 -> "transpose=1,transpose=1" // 180°
        3 -> "transpose=2"         // 270° CW
        else -> null               // 0° no-op
    }

    /**
     * Converts [inputPath] into [outputAvi]. When [outputPreviewJpeg] is non-null,
     * the first frame is also written to [outputPreviewJpeg]; with a rotation set,
     * the AVI gets the rotated frames and the preview the unrotated one.
     *
     * Otherwise the AVI gets the rotated frames if a rotation is set.
     */
    fun convertMp4ToAvi(
        inputPath: String,
        outputAvi: File,
        width: Int,
        height: Int,
        videoRect: Rect?,
        offsetMillis: Long,
        durationMillis: Long,
        jpegQuality: Int,
        audioSampleRate: Int,
        cornerRadius: Int = 0,
        circle: Boolean = false,
        outputPreviewJpeg: File? = null,
        outputRotate: Int = 0,
    ) {
        require(width > 0 && height > 0) { "invalid video size: ${width}x$height" }
        require(durationMillis > 0) { "durationMillis must be positive" }
        require(outputRotate in 0..3) { "outputRotate must be 0..3: $outputRotate" }
        // Output folders are created ahead of time so FFmpeg can write there. The mkdirs result is
        // ignored.
        outputAvi.parentFile?.mkdirs()
        outputPreviewJpeg?.parentFile?.mkdirs()

        // A sample rate of zero or less drops audio entirely with -an.
        val hasAudio = audioSampleRate > 0
        val videoFilterBase = buildVideoFilter(videoRect, width, height, cornerRadius, circle)
        val rotFilter = rotationFilter(outputRotate)

        val command = buildString {
            // Placed before -i, -ss seeks the input. The -t after -i applies to the next output,
            // which is the AVI.
            append("-ss ").append(formatSeconds(offsetMillis))
            append(" -i \"").append(inputPath).append("\"")
            append(" -t ").append(formatSeconds(durationMillis))
            append(" -y")

            if (outputPreviewJpeg == null) {
                // Single-output: AVI frames rotated here when outputRotate != 0.
                val finalFilter = if (rotFilter != null) "$videoFilterBase,$rotFilter" else videoFilterBase
                append(" -map 0:v:0")
                // The trailing "?" makes the audio map optional, so inputs without an audio track
                // still convert.
                if (hasAudio) append(" -map 0:a:0?")
                append(" -vcodec mjpeg -pix_fmt yuvj420p -q:v ").append(jpegQuality)
                append(" -vf \"").append(finalFilter).append("\"")
                if (hasAudio) {
                    // Audio is written as mono 16-bit PCM at the requested rate.
                    append(" -c:a pcm_s16le -ar ").append(audioSampleRate).append(" -ac 1")
                } else {
                    append(" -an")
                }
                append(" \"").append(outputAvi.absolutePath).append("\"")
            } else {
                // Dual-output via split + filtergraph: AVI stream + preview from the first frame.
                val rotInline = rotFilter != null
                append(" -filter_complex \"[0:v]").append(videoFilterBase)
                // With a rotation only the AVI branch is rotated; the preview takes the unrotated branch.
                if (rotInline) {
                    // The split gives two labeled branches. Only the AVI branch is rotated, and
                    // [vpre] feeds the preview.
                    append(",split=2[vpre][vtmp];[vtmp]").append(rotFilter).append("[vavi]\" -map \"[vavi]\"")
                } else {
                    append(",split=2[v0][v1]\" -map \"[v0]\"")
                }
                if (hasAudio) append(" -map 0:a:0?")
                append(" -vcodec mjpeg -pix_fmt yuvj420p -q:v ").append(jpegQuality)
                if (hasAudio) {
                    append(" -c:a pcm_s16le -ar ").append(audioSampleRate).append(" -ac 1")
                } else {
                    append(" -an")
                }
                append(" \"").append(outputAvi.absolutePath).append("\"")
                // Output options apply per output file, so -q:v is repeated for the JPEG.
                // -frames:v 1 keeps only the first frame.
                append(if (rotInline) " -map \"[vpre]\" -frames:v 1 -q:v " else " -map \"[v1]\" -frames:v 1 -q:v ")
                    .append(jpegQuality)
                append(" \"").append(outputPreviewJpeg.absolutePath).append("\"")
            }
        }
        executeFFmpeg(command, "convertMp4ToAvi")
    }
}
