package com.pritezo.fitcloud.sdk.v2.features

import android.graphics.Bitmap

/**
 * The [0,100] quality range is the same range Bitmap.compress accepts for JPEG. A frame comes
 * either from the provider or from the deprecated bytes/bitmap setter.
 */
interface FcPreviewFeature {
    /**
     * Turn on system camera preview mode and initialize.
     * [doIt]: true device executed success.
     */
    fun init(doIt: (Boolean) -> Unit)

    /**
     * Clear preview data.
     */
    fun clear()

    /**
     * Set a callback that renders a preview frame on the device.
     * It needs to return a bitmap to be rendered on the device.
     *
     * @param provider input the function that returns the bitmap.
     */
    fun setFrameProvider(provider: (() -> Bitmap?)?)

    /**
     * Set the jpeg quality of the camera preview image.
     * Higher jpeg quality means better picture quality during command interaction, and more traffic or transmission time.
     * @param quality [0,100]
     */
    fun setJpegQuality(quality: Int)

    /**
     * Dynamically update the camera preview image displayed on the device.
     * @param byteArray The input image must be in JPEG format.
     * @param bitmap The preview image to display on the device.
     */
    @Deprecated("Compatible with old interfaces")
    fun setCurrentPreviewBytesArray(byteArray: ByteArray? = null, bitmap: Bitmap? = null)
}
