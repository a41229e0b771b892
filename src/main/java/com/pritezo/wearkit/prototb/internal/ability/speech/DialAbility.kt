/*
 * Sends AI watch-face results to the device. Text and errors go out as AI text packets. An image
 * is shrunk to the cached preview size, masked to the device's shape and saved as a JPEG in the
 * cache directory. The OTA manager then transfers it, and an empty AI text packet confirms it.
 * Phase and preview size live in the companion and are shared by all instances: markDial, markText
 * or cachePreviewSize choose the info type that sendError uses. cachePreviewSize must run before
 * sendImage, or preparation fails. This phase is separate from the one in SpeechAbilityBase.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.ability.dial.DialStyleTemplate
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.aiTextBytesOrDefault
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.errorCodeOf
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.isPreviewSizeValid
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.maxDialTextBytes
import com.pritezo.wearkit.prototb.internal.pb._Shape
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

internal class DialAbility(private val connector: PbConnector) : WKSpeechAiAbility.Dial {

    override fun sendText(text: String, isDone: Boolean): Completable {
        // Partial chunks are dropped. Only the final chunk is sent, as info type 0, passed through
        // substringMaxBytes with the device's AI text limit (799 when the device reports 0 or
        // less). An empty string is sent if that returns null.
        if (!isDone) return Completable.complete()
        return connector.sendAiText(
            infoType = 0,
            errorCode = 0,
            content = text.substringMaxBytes(connector.configFeature.deviceInfo.aiTextBytesOrDefault) ?: "",
            completed = true
        )
    }

    override fun sendError(type: WKSpeechAiError, text: String): Completable {
        val devicePhase = currentPhase
        // Info type follows the dial phase: DIAL gives 3, IMAGE gives 2 and TEXT gives 0. Error
        // text uses maxDialTextBytes, so a 799 default is capped at 255.
        val infoType = when (devicePhase) {
            ContentType.DIAL -> 3
            ContentType.IMAGE -> 2
            ContentType.TEXT -> 0
        }
        val maxBytes = connector.configFeature.deviceInfo.maxDialTextBytes
        return connector.sendAiText(
            infoType = infoType,
            errorCode = type.errorCodeOf(),
            content = text.substringMaxBytes(maxBytes) ?: "",
            completed = true
        )
    }

    override fun sendImage(file: File): Observable<Int> {
        // Preparation runs on the IO scheduler. The stream passes on whatever transferFile emits.
        // Only after the transfer completes does defer call sendAiText for the info-type 2 packet,
        // and the stream then completes without further items.
        return Single
            .fromCallable { prepareDialPreview(file) }
            .subscribeOn(Schedulers.io())
            .flatMapObservable { jpgFile ->
                connector.otaManager.transferFile(Uri.fromFile(jpgFile), OtaSendProcess.Type.AI_DIAL_IMAGE)
                    .concatWith(
                        Observable.defer {
                            connector.sendAiText(
                                infoType = 2,
                                errorCode = 0,
                                content = "",
                                completed = true
                            ).andThen(Observable.empty())
                        }
                    )
                    .doFinally {
                        // The temporary JPEG is deleted on IO whether the transfer completes,
                        // fails or is disposed.
                        Completable.fromAction { jpgFile.delete() }
                            .subscribeOn(Schedulers.io())
                            .subscribe()
                    }
            }
    }

    /**
     * Checks run in order: the cached size must be 1..1024 on each side, then the input must be an
     * existing regular file. Any exception thrown here becomes the error of the Single in
     * sendImage.
     */
    private fun prepareDialPreview(file: File): File {
        val targetWidth = previewWidth
        val targetHeight = previewHeight
        if (!isPreviewSizeValid(targetWidth, targetHeight)) {
            throw IllegalStateException("preview size not cached: ${targetWidth}x$targetHeight")
        }
        if (!file.exists() || !file.isFile) {
            throw IllegalArgumentException("image file not found: ${file.path}")
        }
        // decodeSampled returns null when BitmapFactory cannot decode the file.
        val sampled = decodeSampled(file, targetWidth, targetHeight)
            ?: throw IllegalStateException("decode image fail")
        var current: Bitmap? = null
        var scaledRef: Bitmap? = null
        try {
            val scaled = Bitmap.createScaledBitmap(sampled, targetWidth, targetHeight, true)
            current = scaled
            scaledRef = scaled
            val masked = applyShapeMask(scaled)
            current = masked
            val target = File(
                connector.application.cacheDir,
                "pb_ai_dial_${System.currentTimeMillis()}.jpg"
            )
            FileOutputStream(target).use { out ->
                masked.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.flush()
            }
            Timber.tag(TAG).i("prepared dial preview %dx%d -> %s", targetWidth, targetHeight, target.name)
            // The identity checks stop a shared bitmap from being recycled twice. applyShapeMask
            // can return its input, and createScaledBitmap returns the source when the sizes
            // already match. Sampled is recycled last.
            if (masked !== sampled) {
                masked.recycle()
            }
            if (scaled !== sampled && scaled !== masked) {
                scaled.recycle()
            }
            sampled.recycle()
            return target
        } catch (e: Throwable) {
            // Release the bitmaps created so far before rethrowing
            if (current != null && current !== sampled) {
                current.recycle()
            }
            if (scaledRef != null && scaledRef !== sampled && scaledRef !== current) {
                scaledRef.recycle()
            }
            sampled.recycle()
            throw e
        }
    }

    private fun decodeSampled(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        // The first pass reads only the dimensions. If it cannot read the file, outWidth and
        // outHeight are -1, the sample size comes out as 1 and the second decode returns null.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val sampled = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
        }
        return BitmapFactory.decodeFile(file.absolutePath, sampled)
    }

    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        // The size keeps doubling while both half-dimensions, divided by it, still reach the
        // target. Example, 4000x3000 to 400x400: halves are 2000x1500, so 1 becomes 2 and then 4.
        // At 4, 1500/4 = 375 is below 400, so the loop stops at 4. The decoded 1000x750 is then
        // scaled down.
        var sampleSize = 1
        if (width <= reqWidth && height <= reqHeight) return 1
        val halfW = width / 2
        val halfH = height / 2
        while ((halfW / sampleSize) >= reqWidth && (halfH / sampleSize) >= reqHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun applyShapeMask(srcBitmap: Bitmap): Bitmap {
        val shape = connector.configFeature.deviceInfo.shape
        // A non-positive device width would divide by zero in the corner scaling, so the bitmap is
        // returned unmasked.
        if (shape.width <= 0) {
            Timber.tag(TAG).w("device shape invalid, skip preview mask")
            return srcBitmap
        }
        // Converts the corner radius from device pixels to bitmap pixels. For example, corners 40
        // on a 466-wide screen with a 233-wide bitmap gives 40*233/466 = 20. Shape 1 is always
        // masked; other shapes only when this radius is positive.
        val corners = shape.corners * srcBitmap.width / shape.width
        if (shape.shape != 1 && corners <= 0) return srcBitmap
        val pbShape = _Shape.newBuilder()
            .setShape(shape.shape)
            .setWidth(srcBitmap.width)
            .setHeight(srcBitmap.height)
            .setCorners(corners)
            .build()
        return DialStyleTemplate.HELPER.cropToShape(srcBitmap, pbShape)
    }

    /**
     * Held in the companion, so values set here are seen by every DialAbility instance.
     */
    companion object {
        private const val JPEG_QUALITY = 30
        private const val TAG = "Pb#SpeechDial"

        val currentPhase: ContentType
            get() = phase.get()

        fun markDial() = phase.set(ContentType.DIAL)

        fun markText() = phase.set(ContentType.TEXT)

        /**
         * Sends info type 2 with error code 255 without waiting. Errors are swallowed and the
         * subscription is not kept.
         */
        fun sendAbort(connector: PbConnector) {
            connector.sendAiText(
                infoType = 2,
                errorCode = 255,
                content = "",
                completed = true
            ).onErrorComplete().subscribe()
        }

        /**
         * Also moves the phase to IMAGE, so a later sendError uses info type 2.
         */
        fun cachePreviewSize(width: Int, height: Int) {
            previewWidth = width
            previewHeight = height
            phase.set(ContentType.IMAGE)
            Timber.tag(TAG).i("cached preview size %dx%d", width, height)
        }

        @Volatile
        private var previewWidth = 0

        @Volatile
        private var previewHeight = 0

        /**
         * Starts at TEXT, so sendError uses info type 0 until a mark call changes it.
         */
        internal val phase = AtomicReference(ContentType.TEXT)
    }
}
