/*
 * Checks that ImageUtils.imageToBase64, given a limit of 500, shrinks a 2000 by 2000 JPEG to 500
 * by 500, reading only the bounds of the decoded Base64 result.
 */
package com.pritezo.aikit.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes Bitmap and BitmapFactory encode and decode real images, so the JPEG
 * written and read back has real dimensions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageUtilsTest {

    @Test
    fun aPhotoIsSampledDownToTheRequestedMaxSizeBeforeEncoding() {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg")
        photo.outputStream().use {
            Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        // The size the chat's photo upload asks for.
        val jpeg = Base64.decode(ImageUtils.imageToBase64(photo.absolutePath, 500, false), Base64.NO_WRAP)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        assertEquals(500, bounds.outWidth)
        assertEquals(500, bounds.outHeight)
    }
}
