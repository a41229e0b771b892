/*
 * Carries a photo translation payload: request details, the language pair, translated text regions
 * and the translated image as Base64, which decodeTranslatedImage turns into a Bitmap.
 */
package com.daltenix.eyeEar.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

data class PhotoTranslateData(
    val ok: Boolean = false,
    val provider: String? = null,
    val requestId: String? = null,
    val latencyMs: Long? = null,
    val sourceLanguage: String? = null,
    val targetLanguage: String? = null,
    val translatedImageBase64: String? = null,
    val imageSize: PhotoTranslateImageSize? = null,
    val textAngle: Double? = null,
    val orientation: String? = null,
    val regions: List<PhotoTranslateRegion> = emptyList()
) {
    fun decodeTranslatedImage(): Bitmap? {
        // Null or empty Base64 gives null without decoding, and the catch turns malformed Base64
        // or any decode failure into null.
        val raw = translatedImageBase64?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val payload = Base64.decode(raw, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(payload, 0, payload.size)
        } catch (_: Throwable) {
            null
        }
    }
}
