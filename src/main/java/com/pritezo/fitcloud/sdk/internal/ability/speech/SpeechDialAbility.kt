/*
 * Turns an image file into a dial preview, uploads it to the device, and sends recognized text or
 * error codes depending on a shared phase. sendImage builds the bin on the io scheduler: it
 * downsamples and scales the image to the cached preview size, masks it to the device shape, saves
 * it as JPEG and wraps it in a DFU file. It then sends a 0x00 byte command and uploads the bin,
 * emitting progress. Phase, preview size, held-back text and the text-ready flag live in the
 * companion object, so every instance shares them. cachePreviewSize must run before sendImage, or
 * building the bin fails its size check.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiError
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.utils.BitmapHelper
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.fitcloud.sdk.v2.utils.Util
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

/**
 * AI dial ability: pushes a generated dial image to the device as a DFU file and sends recognized text.
 */
internal class SpeechDialAbility(val connector: FcConnectorImpl) : FcSpeechAiAbility.Dial {

    /**
     * Building the bin runs on an io thread; the 0x00 command must complete before the upload
     * starts, and doFinally deletes the bin whether the upload completes, fails or is disposed.
     */
    override fun sendImage(file: File): Observable<Int> {
        return Single.fromCallable { prepareDialBinFile(file) }
            .subscribeOn(Schedulers.io())
            .flatMapObservable { bin ->
                SpeechCommands.sendByteCommand(connector, 0x00)
                    .andThen(preparePreview(bin))
                    .doFinally { bin.delete() }
            }
    }

    /**
     * @param send when `false` nothing is sent.
     */
    override fun sendText(text: String, send: Boolean): Completable {
        return if (send) {
            // The text step is deferred so that deferredText and textSendReady are read at
            // subscription time, after any device size request has ended.
            STATE.ensureDeviceSize(connector).andThen(Completable.defer { deferTextSend(text, this) })
        } else {
            Completable.complete()
        }
    }

    override fun sendError(type: FcSpeechAiError, text: String): Completable {
        // The byte sent depends on the phase at call time: DIAL sends 0xFF as a dial packet, IMAGE
        // sends 0x01 for NETWORK and 0xFF otherwise, and TEXT sends a text packet carrying an
        // error code.
        return when (STATE.getCurrentPhase()) {
            SpeechPhase.DIAL -> sendDialCommand(0xFF.toByte())
            SpeechPhase.IMAGE -> SpeechCommands.sendByteCommand(
                connector,
                if (type == FcSpeechAiError.NETWORK) 0x01 else 0xFF.toByte()
            )
            SpeechPhase.TEXT -> {
                // Held-back text is dropped so that a later flush cannot send it after the error.
                deferredText.set(null)
                // Example: UNRECOGNIZED gives 0x03; any type other than NETWORK or UNRECOGNIZED
                // gives 0x01.
                val errorCode = when (type) {
                    FcSpeechAiError.NETWORK -> 0x02
                    FcSpeechAiError.UNRECOGNIZED -> 0x03
                    else -> 0x01
                }.toByte()
                // The last argument is a fixed 128 here, while normal text uses the resolver's
                // mode.
                SpeechCommands.buildTextPacket(connector, errorCode, text, 128)
            }
        }
    }

    /**
     * Caches dial preview size from device and switches phase for later [sendText] / [sendError].
     */
    class SpeechDialState {
        fun getCurrentPhase(): SpeechPhase = phase.get()

        /** Sends the cancel code to the device, ignoring errors. */
        fun cancelDialOnDevice(connector: FcConnectorImpl) {
            // The disposable is not kept, so this send cannot be cancelled once started.
            SpeechCommands.sendByteCommand(connector, 0xFF.toByte())
                .onErrorComplete()
                .subscribe()
        }

        /**
         * Unlike reset(connector), this discards held-back text instead of sending it.
         */
        fun reset() {
            phase.set(SpeechPhase.TEXT)
            deferredText.set(null)
            textSendReady.set(true)
        }

        /**
         * After a dial session: sends the text held back while text sending was off, then
         * returns to TEXT.
         */
        fun reset(connector: FcConnectorImpl) {
            // The flush re-enables text sending before the phase goes back to TEXT.
            flushDeferredDialText(connector)
            phase.set(SpeechPhase.TEXT)
        }

        /**
         * The held text is cleared first, so only texts arriving after this call can be flushed
         * later.
         */
        fun disableTextSend() {
            deferredText.set(null)
            textSendReady.set(false)
        }

        /**
         * No range check is done here; prepareDialBinFile checks the size later. Moving to IMAGE
         * makes sendError send image-phase codes from now on.
         */
        fun cachePreviewSize(width: Int, height: Int) {
            previewWidth = width
            previewHeight = height
            phase.set(SpeechPhase.IMAGE)
            Timber.tag(TAG).i("cached preview size %dx%d", width, height)
        }

        fun setDialPhase() {
            phase.set(SpeechPhase.DIAL)
        }

        /**
         * Re-enables text sending and sends the latest deferred text, if any.
         */
        fun flushDeferredDialText(connector: FcConnectorImpl) {
            textSendReady.set(true)
            // getAndSet hands the text to one taker only, so a flush racing deferTextSend cannot
            // send it twice.
            val deferred = deferredText.getAndSet(null) ?: return
            Timber.tag(TAG).i("flush deferred dial text, len=%d", deferred.length)
            SpeechCommands.buildTextPacket(
                connector,
                0x00,
                deferred,
                SpeechAiAbilityImpl.RESOLVER.resolveMode(connector)
            ).onErrorComplete().subscribe()
        }

        /** Returns the cached device size, or null when it is missing or invalid. */
        fun cachedDeviceSize(connector: FcConnectorImpl): Point? {
            val shape = connector.settingsFeature.currentShape() ?: return null
            return if (isValidPreviewSize(shape.width, shape.height)) {
                Point(shape.width, shape.height)
            } else {
                null
            }
        }

        /** Completes at once when the device size is cached, otherwise requests dial push info and ignores its failure. */
        fun ensureDeviceSize(connector: FcConnectorImpl): Completable {
            // A failed request also completes, so completion does not mean that a valid size is
            // now cached.
            val shape = connector.settingsFeature.currentShape()
            if (shape != null && isValidPreviewSize(shape.width, shape.height)) {
                Timber.tag(TAG).i("use cached device size %dx%d", shape.width, shape.height)
                return Completable.complete()
            }
            return connector.settingsFeature.requestDialPushInfo()
                .ignoreElement()
                .doOnError { Timber.tag(TAG).w(it, "requestDialPushInfo fail") }
                .onErrorComplete()
        }

        fun isValidPreviewSize(w: Int, h: Int): Boolean {
            // Example: 466x466 is valid; 0x466 and 1025x1025 are not.
            return w in 1..MAX_PREVIEW_SIZE && h in 1..MAX_PREVIEW_SIZE
        }
    }

    companion object {
        private const val TAG = "Fc#SpeechDial"
        private const val MAX_PREVIEW_SIZE = 1024

        @Volatile
        var previewWidth = 0
            private set

        @Volatile
        var previewHeight = 0
            private set

        /**
         * Its methods only touch companion fields, so all instances see the same phase and text.
         */
        val STATE = SpeechDialState()

        internal val phase = AtomicReference(SpeechPhase.TEXT)
        /**
         * False while a dial session holds text back.
         */
        private val textSendReady = AtomicBoolean(true)
        /**
         * Holds only the newest text; each new text overwrites the one before.
         */
        private val deferredText = AtomicReference<String?>(null)

        private fun deferTextSend(text: String, ability: SpeechDialAbility): CompletableSource {
            // The text is stored before the flag check so that, while sending is off,
            // flushDeferredDialText can send it later. While sending is on, it is taken back at
            // once; if a concurrent flush took it first, nothing is sent here.
            deferredText.set(text)
            if (!textSendReady.get()) {
                Timber.tag(TAG).i("sendText deferred, len=%d", text.length)
                return Completable.complete()
            }
            val pending = deferredText.getAndSet(null) ?: return Completable.complete()
            return SpeechCommands.buildTextPacket(
                ability.connector,
                0x00,
                pending,
                SpeechAiAbilityImpl.RESOLVER.resolveMode(ability.connector)
            )
        }
    }

    private fun preparePreview(file: File): Observable<Int> {
        // The upload starts only when the Observable is subscribed.
        return Observable.create { emitter ->
            runDfuUpload(file, emitter)
        }
    }

    private fun prepareDialBinFile(file: File): File {
        val width = previewWidth
        val height = previewHeight
        // A missing size throws IllegalStateException and a missing file throws
        // IllegalArgumentException; Single.fromCallable delivers either as an error of sendImage.
        check(STATE.isValidPreviewSize(width, height)) {
            "preview size not cached or invalid: ${width}x${height}"
        }
        require(file.exists() && file.isFile) { "image file not found: ${file.path}" }

        // Nullable vars let the finally block recycle whatever was created before a failure.
        var decoded: Bitmap? = null
        var scaled: Bitmap? = null
        var toCompress: Bitmap? = null
        var cacheFile: File? = null
        try {
            decoded = decodeScaledBitmap(file, width, height) ?: error("decode image fail")
            scaled = BitmapHelper.scaleBitmap(decoded, width, height)
            toCompress = maskPreviewCircle(scaled)
            cacheFile = Util.generateCacheJpgFile(connector.application) ?: error("create cache jpg fail")
            // JPEG quality is 30 of 100.
            FileOutputStream(cacheFile).use { out ->
                toCompress.compress(Bitmap.CompressFormat.JPEG, 30, out)
                out.flush()
            }
            Timber.tag(TAG).i("prepared dial preview %dx%d", width, height)
            return DfuFileHelper.createSpeechAigcDfuFile(
                connector.application,
                cacheFile,
                connector.featureConfig.featureInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)
            )
        } finally {
            // scaleBitmap and maskPreviewCircle may return their input, so each bitmap is recycled
            // only when it is a different object from the one before it.
            if (toCompress != null && toCompress !== scaled) {
                toCompress.recycle()
            }
            if (scaled != null && scaled !== decoded) {
                scaled.recycle()
            }
            decoded?.recycle()
            // This runs after createSpeechAigcDfuFile has returned, so the JPEG is still present
            // while the DFU file is built.
            cacheFile?.delete()
        }
    }

    /**
     * Uploads the dial bin file and emits upload progress (0–99), then 100 on completion.
     */
    private fun runDfuUpload(binFile: File, emitter: ObservableEmitter<Int>) {
        val dfuManager = connector.newDfuManager(true)
        val dfuDisposable = dfuManager
            .start(FcDfuManager.DfuType.DIAL, Uri.fromFile(binFile), 0)
            .subscribe(
                {
                    if (!emitter.isDisposed) {
                        // Progress is capped at 99, so 100 appears only when the upload succeeds.
                        emitter.onNext(100)
                        emitter.onComplete()
                    }
                },
                { emitter.tryOnError(it) }
            )
        // Errors on this stream are ignored; only the start stream's error fails the emitter.
        val progressDisposable = dfuManager.observerStateProgress()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { state ->
                    if (!emitter.isDisposed && state.progress >= 0) {
                        // Example: a progress of 100 is emitted as 99; negative values are
                        // skipped.
                        emitter.onNext(state.progress.coerceIn(0, 99))
                    }
                },
                {}
            )
        // Disposing the sendImage subscription cancels both the upload and the progress
        // subscription.
        emitter.setCancellable {
            dfuDisposable.dispose()
            progressDisposable.dispose()
        }
    }

    private fun decodeScaledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        // The first decode reads only the dimensions; the second decodes with a power-of-two
        // sample size, so large images are never decoded at full size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight)
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun calculateSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sample = 1
        if (width > reqWidth || height > reqHeight) {
            val halfW = width / 2
            val halfH = height / 2
            // Doubling stops before either decoded side would fall below the request. Example:
            // 4000x3000 for 466x466 halves to 2000x1500, then 1000x750 at sample 2 and 500x375 at
            // sample 4, where 375 < 466 stops the loop, so the result is 4.
            while (halfW / sample >= reqWidth && halfH / sample >= reqHeight) {
                sample *= 2
            }
        }
        return sample
    }

    /**
     * Clips the preview to the device shape (circle or rounded corners) on a black background.
     */
    private fun maskPreviewCircle(bitmap: Bitmap): Bitmap {
        val shape = connector.settingsFeature.currentShape()
        if (shape == null || shape.width <= 0) {
            Timber.tag(TAG).w("device shape not cached, skip preview mask")
            return bitmap
        }
        // Scales corners from device pixels to bitmap pixels; example: corners 40 on a 240-wide
        // shape and a 480-wide bitmap gives 80.
        val cornerRadius = shape.corners.toFloat() * bitmap.width / shape.width
        Timber.tag(TAG).i(
            "mask preview circle=%b cornerRadius=%.1f",
            shape.isShapeCircle,
            cornerRadius
        )
        // A non-circle shape without corners needs no mask, so the input is returned unchanged.
        if (!shape.isShapeCircle && cornerRadius <= 0f) {
            return bitmap
        }

        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Black fills everything outside the mask.
        canvas.drawColor(Color.BLACK)
        val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // The shape is drawn in its own layer so that SRC_IN keeps image pixels only inside it;
        // restoring the layer puts the result over the black background.
        val saved = canvas.saveLayer(bounds, paint)
        if (shape.isShapeCircle) {
            val cx = bitmap.width / 2f
            val cy = bitmap.height / 2f
            // The circle uses the shorter side, so a non-square bitmap gets a centered circle.
            val radius = minOf(bitmap.width, bitmap.height) / 2f
            canvas.drawCircle(cx, cy, radius, paint)
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        }
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        canvas.restoreToCount(saved)
        paint.xfermode = null
        return output
    }

    private fun sendDialCommand(type: Byte): Completable {
        // Sends the single type byte with 8 and 56; only sendError in the DIAL phase calls this.
        return PacketSender.send(
            8,
            56,
            byteArrayOf(type),
            connector
        )
    }
}
