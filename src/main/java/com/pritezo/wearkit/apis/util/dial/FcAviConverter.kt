package com.pritezo.wearkit.apis.util.dial

import android.graphics.Rect
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.base.utils.video.FFmpegAviConverter
import java.io.File
import kotlin.math.sqrt
import timber.log.Timber

/**
 * Shared AVI-conversion policy: target a size ceiling, trying encoder quality
 * before degrading the shape or the duration.
 *
 * Contains:
 *  - the limits of that policy (constants below),
 *  - converting a shape into the encodable size ([computeEncodeSize]),
 *  - gating the adaptive loop ([isLargerThanMin]) and step sizing
 *    ([nextDuration]/[nextQuality]/[nextScale]),
 *  - the adaptive convert loop itself ([convertWithSizeLimit]).
 */
internal object FcAviConverter {

    /**
     * Encoder limits: minimum side, maximum area (220^2 = 48400), maximum side
     * and minimum duration.
     */
    const val MIN_DIMENSION = 32
    internal const val MAX_AREA = 48400
    internal const val MAX_DIMENSION = 500
    internal const val MIN_DURATION_MILLIS = 1000L

    /** Initial q:v value. */
    internal const val INITIAL_QUALITY = 5

    /** Highest q:v value tried. */
    internal const val MAX_QUALITY = 15

    /** Fraction of the ceiling that the output size is compared with to get the oversize ratio. */
    internal const val TARGET_RATIO = 0.9

    /** Upper bound of the per-step scale factor while down-sizing. */
    internal const val MAX_SCALE = 0.95

    /** Cap on convert attempts. */
    internal const val MAX_ATTEMPTS = 8

    /** Default output rotation, in quarter turns. */
    const val DEFAULT_ROTATE = 0

    /**
     * Whether at least one side is still above [MIN_DIMENSION], so scaling down
     * can still shrink the output.
     */
    internal fun isLargerThanMin(width: Int, height: Int) = width > MIN_DIMENSION || height > MIN_DIMENSION

    /**
     * Scales the shape's pixel size down, keeping the aspect ratio, so that it
     * fits [MAX_AREA] and [MAX_DIMENSION]; no side goes below [MIN_DIMENSION].
     */
    fun computeEncodeSize(shapeWidth: Int, shapeHeight: Int): Pair<Int, Int> {
        require(shapeWidth > 0 && shapeHeight > 0) { "invalid shape size: ${shapeWidth}x$shapeHeight" }

        var w = shapeWidth
        var h = shapeHeight

        // Step 1: area guard (square-root factor keeps aspect ratio)
        val area = w.toLong() * h
        if (area > MAX_AREA) {
            val factor = sqrt(MAX_AREA.toDouble() / area)
            // Truncation keeps the result under the limit. For very thin shapes the MIN_DIMENSION
            // floor wins over the aspect ratio.
            w = maxOf(MIN_DIMENSION, (w * factor).toInt())
            h = maxOf(MIN_DIMENSION, (h * factor).toInt())
        }

        // Step 2: longest-side ceiling
        val maxDim = maxOf(w, h)
        // Only thin shapes reach this after step 1. For example, 1000x10 becomes 500x32.
        if (maxDim > MAX_DIMENSION) {
            val factor = MAX_DIMENSION.toDouble() / maxDim
            w = maxOf(MIN_DIMENSION, (w * factor).toInt())
            h = maxOf(MIN_DIMENSION, (h * factor).toInt())
        }
        return w to h
    }

    /**
     * Converts MP4 to AVI, adaptively shrinking the output so it fits in [maxBytes].
     *
     * Fallback order:
     *  1. raise q:v from [INITIAL_QUALITY] up to [MAX_QUALITY]
     *  2. scale the encode size down
     *  3. shorten the duration
     * Throws WKFileTransferException when the output still doesn't fit after
     * [MAX_ATTEMPTS] attempts or nothing can be reduced any further.
     * Returns the encode size of the written file.
     */
    fun convertWithSizeLimit(
        inputPath: String,
        outputAvi: File,
        encodeWidth: Int,
        encodeHeight: Int,
        videoRect: Rect?,
        offsetMillis: Long,
        durationMillis: Long,
        maxBytes: Long,
        cornerRadius: Int = 0,
        circle: Boolean = false,
        outputRotate: Int = DEFAULT_ROTATE,
    ): Pair<Int, Int> {
        require(maxBytes > 0) { "maxBytes must be positive" }

        var encodeWidth = encodeWidth
        var encodeHeight = encodeHeight
        var curDuration = durationMillis
        var curQuality = INITIAL_QUALITY
        var attempt = 0
        var size = 0L

        while (attempt < MAX_ATTEMPTS) {
            attempt++
            outputAvi.delete()
            FFmpegAviConverter.convertMp4ToAvi(
                inputPath,
                outputAvi,
                encodeWidth,
                encodeHeight,
                videoRect,
                offsetMillis,
                curDuration,
                curQuality,
                0,
                cornerRadius,
                circle,
                outputRotate = outputRotate,
            )
            size = outputAvi.length()
            // Size 0 (no output or empty output) is never accepted and counts as oversize. Its
            // ratio of 0 then gives the smallest q:v step, the MAX_SCALE factor, or the minimum
            // duration.
            if (size in 1..maxBytes) {
                Timber.i(
                    "FcAviConverter.convertWithSizeLimit: ok size=%d bytes, %dx%d, duration=%dms, q:v=%d, attempt=%d",
                    size, encodeWidth, encodeHeight, curDuration, curQuality, attempt
                )
                return encodeWidth to encodeHeight
            }

            // Comparing with 90% of the ceiling aims each step below the limit. With maxBytes
            // 100000 and size 180000 the ratio is 2.0: q:v 5 becomes 10, the scale factor is ≈
            // 0.707, or 10000ms becomes 5000ms.
            val targetBytes = maxBytes * TARGET_RATIO
            val ratio = size / targetBytes
            Timber.w(
                "FcAviConverter.convertWithSizeLimit: oversize size=%d bytes, %dx%d, duration=%dms, q:v=%d, attempt=%d, overRatio=%.2f",
                size, encodeWidth, encodeHeight, curDuration, curQuality, attempt, ratio
            )

            // The last attempt skips computing new settings, so the exception reports the settings
            // that produced size.
            if (attempt == MAX_ATTEMPTS) break

            // Each attempt changes one setting. Scaling starts only once q:v reaches MAX_QUALITY,
            // and shortening only once both sides are at MIN_DIMENSION.
            if (curQuality < MAX_QUALITY) {
                curQuality = nextQuality(curQuality, ratio)
            } else if (isLargerThanMin(encodeWidth, encodeHeight)) {
                val factor = nextScale(ratio)
                val (w, h) = computeEncodeSize(
                    maxOf(MIN_DIMENSION, (encodeWidth * factor).toInt()),
                    maxOf(MIN_DIMENSION, (encodeHeight * factor).toInt()),
                )
                encodeWidth = w
                encodeHeight = h
            } else if (curDuration > MIN_DURATION_MILLIS) {
                curDuration = nextDuration(curDuration, ratio)
            } else {
                break
            }
        }

        throw WKFileTransferException(
            2,
            "AVI exceeds ${maxBytes / 1024}KB after compression (" +
                "${encodeWidth}x${encodeHeight}, ${curDuration}ms, q:v=$curQuality, actual=${size}bytes)"
        )
    }

    /**
     * oversize ratio -> next candidate duration (always shorter), with a floor at
     * [MIN_DURATION_MILLIS].
     */
    fun nextDuration(current: Long, overRatio: Double): Long {
        require(current > MIN_DURATION_MILLIS) { "duration already at minimum: $current" }
        val raw = current.toDouble() / overRatio
        // A zero ratio gives infinity here, which is taken as the minimum duration.
        val target = if (raw.isInfinite() || raw.isNaN()) MIN_DURATION_MILLIS else raw.toLong()
        // Upper bound prevents self-looping (target==current never reduces oversize).
        return target.coerceIn(MIN_DURATION_MILLIS, current - 1)
    }

    /**
     * oversize ratio -> next q:v estimate `q * ratio`, at least one step higher
     * and capped at [MAX_QUALITY].
     */
    fun nextQuality(current: Int, overRatio: Double): Int {
        require(current < MAX_QUALITY) { "quality already at maximum: $current" }
        val projected = current * overRatio
        // The +1 floor makes every call raise q:v. For example, 5 at ratio 1.1 projects 5 and
        // returns 6.
        return projected.toInt().coerceIn(current + 1, MAX_QUALITY)
    }

    /**
     * oversize ratio -> per-step scale factor. Area scales as factor^2, so
     * `factor = sqrt(1 / ratio)` estimates the next shape size, then clamped to
     * [0.1, MAX_SCALE].
     */
    fun nextScale(overRatio: Double): Double {
        val candidate = sqrt(1.0 / overRatio)
        val factor = if (candidate.isInfinite() || candidate.isNaN()) MAX_SCALE else candidate
        // The 0.95 cap shrinks by at least 5% even when the ratio is at or below 1. A zero ratio
        // takes MAX_SCALE.
        return factor.coerceIn(0.1, MAX_SCALE)
    }

    /**
     * Size after applying [outputRotate]: quarter turns 1 and 3 swap width and
     * height.
     */
    fun packedSize(width: Int, height: Int, outputRotate: Int): Pair<Int, Int> {
        // Any other value, including 0 and 2, keeps the order.
        return if (outputRotate == 1 || outputRotate == 3) height to width else width to height
    }
}
