/*
 * Decodes every frame of a GIF at a content URI into bitmaps plus durations, checking the pixel
 * budget before any frame is pulled out. The GifDrawable is released on every path, and on failure
 * the frames already built are recycled before the error is rethrown.
 */
package com.pritezo.wearkit.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.IOException
import pl.droidsonroids.gif.GifDrawable

class GifFrameDecoder(
    private val context: Context,
) {

    @Throws(IOException::class)
    fun decode(gifUri: Uri): DecodedGif {
        val gif = GifDrawable(context.contentResolver, gifUri)
        try {
            val frameCount = gif.numberOfFrames
            requireGifMemoryBudget(frameCount, gif.intrinsicWidth, gif.intrinsicHeight)
            val frames = ArrayList<Bitmap>(frameCount)
            val durations = ArrayList<Int>(frameCount)
            try {
                for (index in 0 until frameCount) {
                    frames += gif.seekToFrameAndGet(index)
                    // A zero or negative delay becomes 1 ms.
                    durations += gif.getFrameDuration(index).coerceAtLeast(1)
                }
                return DecodedGif(frames, durations)
            } catch (throwable: Throwable) {
                frames.forEach(Bitmap::recycle)
                throw throwable
            }
        } finally {
            gif.recycle()
        }
    }
}
