package com.pritezo.wearkit.base.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import io.reactivex.rxjava3.core.Completable
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Cuts the frames of a video into pictures, each cropped to a rectangle and scaled.
 */
class VideoCropHelper private constructor() {

    /**
     * Writes [fps] frames a second of [uri], from [offsetMillis] for [durationMillis], as JPEG files
     * named by [pathPattern] with their number from 1; [rect] is the part kept, the whole frame
     * when null, scaled to [width] x [height].
     */
    fun cropFrames(
        context: Context, uri: Uri, pathPattern: String, rect: Rect?, width: Int, height: Int,
        offsetMillis: Long, durationMillis: Long, fps: Int
    ): Completable = cropFrames(context, uri, pathPattern, rect, width, height, offsetMillis, durationMillis, fps, 90)

    /** The same, the JPEG files written at [quality] (0..100). */
    fun cropFrames(
        context: Context, uri: Uri, pathPattern: String, rect: Rect?, width: Int, height: Int,
        offsetMillis: Long, durationMillis: Long, fps: Int, quality: Int
    ): Completable = Completable.fromAction {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val count = maxOf(1, (durationMillis * fps / 1000).toInt())
            for (i in 0 until count) {
                val frame = retriever.getFrameAtTime((offsetMillis + i * 1000L / fps) * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST) ?: throw IOException("no frame $i in $uri")
                val part = rect?.let { Bitmap.createBitmap(frame, it.left, it.top, it.width(), it.height()) } ?: frame
                FileOutputStream(String.format(Locale.US, pathPattern, i + 1)).use {
                    Bitmap.createScaledBitmap(part, width, height, true).compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), it)
                }
            }
        } finally {
            retriever.release()
        }
    }

    companion object {
        /** Frames decoded by the platform's codecs. */
        fun mediaCodec(): VideoCropHelper = VideoCropHelper()

        /**
         * Frames decoded by FFmpeg in the vendor's build. FFmpeg is not served, so these frames
         * are decoded by the platform's codecs as well.
         */
        fun ffmpeg(): VideoCropHelper = VideoCropHelper()
    }
}
