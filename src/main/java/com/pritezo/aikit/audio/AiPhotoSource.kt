/*
 * Gathers JPEG bytes pushed between start and stop, then decodes them on a new thread. The image
 * is scaled 4x, sharpened and saved as JPEG to a file from AiKit.generatePhotoFile. isStart lets
 * only one capture run at a time. Subclass hooks onStart and onStop run on the main thread, and
 * the caller blocks until they finish. The handler gets the saved file, or null if processing
 * failed, along with the raw bytes.
 */
package com.pritezo.aikit.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Looper
import com.pritezo.aikit.AiKit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.ranges.coerceIn
import timber.log.Timber

abstract class AiPhotoSource(val context: Context) {

    interface SourceHandler {

        /**
         * @param file The image will be saved to a file with a 4x zoom. If the processing fails, null will be returned.
         * @param bytes Raw JPG data. This might be null if an exception occurs during the process.
         */
        fun onPhoto(file: File?, bytes: ByteArray?)
    }

    /**
     * Set by start and kept after stop.
     */
    private var handler: SourceHandler? = null
    private val isStart = AtomicBoolean(false)
    /**
     * Reset on each start and holds every byte of the current capture.
     */
    private val buffer = ByteArrayOutputStream()

    fun start(handler: SourceHandler) {
        // A start during an active capture is answered with nulls at once and leaves the running
        // handler in place.
        if (!isStart.compareAndSet(false, true)) {
            handler.onPhoto(null, null)
            return
        }
        this.handler = handler
        buffer.reset()
        callOnMainThread {
            onStart()
        }
    }

    fun isStarted(): Boolean {
        return isStart.get()
    }

    fun sendData(data: ByteArray) {
        // Data sent before start or after stop is dropped.
        if (isStart.get()) {
            buffer.write(data)
        }
    }

    /**
     * @param throwable Non-null when stopping because of an error; the handler then receives null.
     */
    fun stop(throwable: Throwable? = null) {
        // Only the first stop after a start has any effect; later calls do nothing.
        if (isStart.compareAndSet(true, false)) {
            if (throwable != null) {
                // On error the buffer is discarded unprocessed.
                handler?.onPhoto(null, null)
                callOnMainThread {
                    onStop(throwable)
                }
                return
            }

            val data = buffer.toByteArray()
            // Local copy, so the thread reports to this capture's handler even if a new start
            // replaces the field.
            val handler = handler

            // The handler runs off the main thread, and may be called before or after onStop.
            thread { handler?.onPhoto(processImage(data), data) }

            callOnMainThread {
                onStop(throwable)
            }
        }
    }

    open fun onStart() {}

    open fun onStop(throwable: Throwable?) {}

    /**
     * Returns null if the bytes fail to decode, no target file is given, or writing fails.
     */
    private fun processImage(data: ByteArray): File? {
        val bitmap = try {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        } catch (e: Exception) {
            Timber.w(e)
            null
        } ?: return null

        val file = AiKit.generatePhotoFile(context) ?: return null

        val sharpenBitmap = try {
            val matrix = Matrix()
            val scaleFactor = 4f
            matrix.postScale(scaleFactor, scaleFactor)
            // For example, 320x240 becomes 1280x960 with filtering.
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scaleFactor).toInt(),
                (bitmap.height * scaleFactor).toInt(),
                true
            )
            // sharpenImage returns a new bitmap, so the scaled one can be freed right away.
            sharpenImage(scaledBitmap).also {
                scaledBitmap.recycle()
            }
        } catch (e: Exception) {
            Timber.w(e)
            null
        }
        // If scaling or sharpening threw, the unscaled decode is saved instead.
        val saved = try {
            if (sharpenBitmap != null) {
                FileOutputStream(file).use { fos ->
                    sharpenBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                }
            } else {
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                }
            }
            true
        } catch (e: Exception) {
            Timber.w(e)
            false
        }
        bitmap.recycle()
        sharpenBitmap?.recycle()
        return if (saved) file else null
    }

    private fun sharpenImage(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // A null config makes this throw, and processImage's catch handles it.
        val sharpenedBitmap = Bitmap.createBitmap(width, height, bitmap.config!!)
        // The weights sum to 1, so flat areas stay unchanged. A pixel of 100 with neighbours of 80
        // gives 5*100-4*80=180.
        val sharpenKernel = floatArrayOf(
            0f, -1f, 0f,
            -1f, 5f, -1f,
            0f, -1f, 0f
        )
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val sharpenedPixels = IntArray(width * height)
        // The one-pixel border is skipped and stays 0 in the output, which is fully transparent
        // black.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var sumR = 0f
                var sumG = 0f
                var sumB = 0f
                for (ky in -1..1) {
                    for (kx in -1..1) {
                        val pixel = pixels[(y + ky) * width + (x + kx)]
                        val weight = sharpenKernel[(ky + 1) * 3 + (kx + 1)]
                        sumR += (pixel shr 16 and 0xFF) * weight
                        sumG += (pixel shr 8 and 0xFF) * weight
                        sumB += (pixel and 0xFF) * weight
                    }
                }
                // Clamping keeps overshoot within a channel; for example, 5*255 minus four
                // neighbours of 0 gives 255.
                val r = sumR.toInt().coerceIn(0, 255)
                val g = sumG.toInt().coerceIn(0, 255)
                val b = sumB.toInt().coerceIn(0, 255)

                // Alpha is forced opaque, so the source alpha is dropped.
                sharpenedPixels[y * width + x] = 0xFF shl 24 or (r shl 16) or (g shl 8) or b
            }
        }
        sharpenedBitmap.setPixels(sharpenedPixels, 0, width, 0, 0, width, height)

        return sharpenedBitmap
    }


    /**
     * Runs inline on the main thread. Otherwise it runs on the main scheduler and blocks the
     * caller; blockingAwait rethrows any error from the action.
     */
    private fun callOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Completable.fromAction(action)
                .subscribeOn(AndroidSchedulers.mainThread())
                .blockingAwait()
        }
    }
}
