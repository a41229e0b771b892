/*
 * Checks that AlbumFileEncoder.encodeAlbum turns a picture the size of the shape's first rectangle
 * into three encoded layers. It writes a solid red 4x6 PNG, encodes it against three rectangles,
 * counts the output bytes and reads the first pixel of the first layer.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlbumShape
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumFileEncoderTest {

    @Test
    fun aPictureOfTheScreensOwnSizeIsEncodedInAllThreeLayers() {
        val app = RuntimeEnvironment.getApplication()
        val picture = File(app.cacheDir, "album.png")
        picture.outputStream().use {
            // The picture goes into the app's cache as a PNG, so the encoder reads it back through
            // a file Uri. Its 4x6 size equals the first rectangle, so that layer needs no scaling.
            Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val shape = FcAlbumShape(
            FcShape.createRectangle(4, 6, 0), FcShape.createRectangle(2, 3, 0), FcShape.createRectangle(2, 2, 0),
        )
        // Worked size: 64 header bytes, then 7 * 4 + 48 = 76 for the 4x6 layer, 4 * 4 + 12 = 28
        // for 2x3 and 3 * 4 + 8 = 20 for 2x2, 188 bytes in all. Pure red in RGB565 is 0xF800,
        // written high byte first at offset 64 + 28 = 92.
        val bytes = AlbumFileEncoder.encodeAlbum(app, shape, Uri.fromFile(picture))
        // Header, then per layer (height + 1) row addresses and width * height RGB565 pixels.
        assertEquals(64 + (7 * 4 + 4 * 6 * 2) + (4 * 4 + 2 * 3 * 2) + (3 * 4 + 2 * 2 * 2), bytes.size)
        // The device layer's first pixel is red.
        assertEquals(listOf(0xF8.toByte(), 0.toByte()), bytes.toList().subList(64 + 7 * 4, 64 + 7 * 4 + 2))
    }
}
