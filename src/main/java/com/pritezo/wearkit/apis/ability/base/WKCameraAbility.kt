package com.pritezo.wearkit.apis.ability.base

import android.graphics.Point
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.apis.model.camera.WKLiveSession
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKCameraAbility {

    interface Compat {

        /**
         * No default, so every `Compat` must state whether preview works. The video and live flags
         * below default to unsupported.
         */
        val isSupportPreview: Boolean

        val isSupportVideo: Boolean get() = false

        /**
         * Defaults to false, matching `openLive`, which returns null unless overridden.
         */
        val isSupportLive: Boolean get() = false

        /**
         * The default is a 0×0 point, so callers must not size anything from it.
         */
        @Deprecated("No longer needed")
        val previewSize: Point get() = Point(0, 0)
    }

    val compat: Compat

    /**
     * Start camera preview stream
     * @param quality preview quality
     */
    fun startPreview(quality: Int = 0): Completable

    /**
     * Close camera preview stream
     */
    fun stopPreview()

    /**
     * Update the camera preview stream
     * @param type data format
     * @param data image bytes
     */
    @Deprecated("Use updatePreview(image) instead")
    fun updatePreview(type: Int, data: ByteArray): Completable

    /**
     * Update the camera preview stream
     * @param image preview image
     */
    fun updatePreview(image: WKImageProxy)

    /**
     * Set camera status
     */
    fun setCameraStatus(open: Boolean): Completable

    /**
     * Send camera message
     */
    fun sendCameraMessage(message: Int): Completable

    /**
     * The default completes at once without doing anything, so success does not show the zoom
     * range reached the device.
     */
    fun setCameraInfo(zoomRatioMin: Float, zoomRatioMax: Float): Completable = Completable.complete()

    /**
     * Observe camera messages
     */
    fun observeCameraMessage(): Observable<Int>

    /**
     * Open live
     */
    fun openLive(): WKLiveSession? = null

    /**
     * Shared test knobs for all camera abilities. A value of 0 for quality or bitrate means the
     * kit default applies.
     */
    companion object {

        /**
         * JPEG quality of preview in test.
         *
         * 0 means use kit default.
         */
        var TEST_JPEG_QUALITY = 0

        /**
         * H264 bitrate of preview in test.
         *
         * 0 means use kit default.
         */
        var TEST_H264_BITRATE: Int = 0

        /**
         * Test option. Intend to renderer preview at specified frame rate
         */
        var TEST_FPS: Int = 0
    }
}
