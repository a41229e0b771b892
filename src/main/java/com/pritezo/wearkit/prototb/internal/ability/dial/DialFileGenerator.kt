/*
 * Builds a watch dial binary and a JPEG preview from a style template and a background image.
 * createAsync runs createDial on the RxJava io scheduler. createDial copies the template into the
 * output file, scales the background to the shape size and composes a preview with the style
 * image, then sets the static GUIWriter shape fields before DialWriter writes into the copied
 * file. The dial id is then read back from that file and returned with both file paths.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.graphics.scale
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialDrawer
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import com.pritezo.fitcloud.sdk.v2.utils.dial.GUIWriter
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.util.dial.FcDialHelper
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.ImageUtil
import com.pritezo.wearkit.base.utils.UriUtil
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

internal object DialFileGenerator {

    /**
     * Nothing runs until subscription, and any exception thrown by createDial reaches the
     * subscriber as onError.
     */
    fun createAsync(
        context: Context,
        shape: WKShape,
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
    ): Single<WKDialStyleAbility.CreateOutput> = Single
        .fromCallable { createDial(input, constraint, context, shape) }
        .subscribeOn(Schedulers.io())

    private fun createDial(
        input: WKDialStyleAbility.CreateInput,
        constraint: WKDialStyleConstraint,
        context: Context,
        shape: WKShape,
    ): WKDialStyleAbility.CreateOutput {
        input.backwardCompat()
        // An out-of-range styleIndex makes style null, so no style image is drawn and the preview
        // stays a plain copy of the cover.
        val style = constraint.styles.getOrNull(input.styleIndex)
        val template = constraint.getTemplate(input.styleIndex)
        // A missing background fails at once with IllegalArgumentException, before any file is
        // written.
        val backgroundUri = input.backgroundUri ?: throw IllegalArgumentException("backgroundUri is null")
        val previewUri = style?.image

        val currentTimeMillis = System.currentTimeMillis()
        val parentFolder = FileUtil.getDir(context.externalCacheDir, "dial") ?: throw IOException()

        val customDialNum = FcDialHelper.resolveCustomDialNum(input.customDialId)

        // When changeExtension yields null, the file goes to the dial cache folder; for example,
        // styleIndex 2 gives "<millis>.2.bin".
        val outputFile = FileUtil.changeExtension(input.outputDialFile, "${input.styleIndex}.bin")
            ?: File(parentFolder, "$currentTimeMillis.${input.styleIndex}.bin")
        // The template is copied first so that DialWriter works on that file; the IOException is
        // thrown only when the input stream cannot be opened.
        UriUtil.openInputStream(context, template.uri)?.use { inputStream ->
            FileOutputStream(outputFile).use { outputStream -> inputStream.copyTo(outputStream) }
        } ?: throw IOException()

        // Cover
        var cover = loadBitmap(context, backgroundUri)
        // Each dimension is scaled separately, so a 480x480 background for a 466x466 shape becomes
        // 466x466 without keeping its aspect ratio.
        if (cover.width != shape.width || cover.height != shape.height) {
            cover = cover.scale(shape.width, shape.height)
        }

        // Preview
        var preview = cover.copy(cover.config ?: Bitmap.Config.ARGB_8888, false)
        if (previewUri != null && style != null) {
            val previewImage = decodeBitmap(context, previewUri)
            // A null allowPositions list or an out-of-range positionIndex gives no position, so
            // the image is drawn at 0,0.
            val position = constraint.allowPositions?.getOrNull(input.positionIndex)
            if (previewImage != null) {
                preview = ImageUtil.createPreview(
                    preview,
                    previewImage,
                    (position?.xAxis ?: 0).toFloat(),
                    (position?.yAxis ?: 0).toFloat(),
                    style.width,
                    style.height,
                    null
                )
            }
        }

        // Only the drawer cover is cropped to the shape; the preview is built from the uncropped
        // cover.
        val drawerCover = FcDialHelper.cropBitmapToShape(cover, shape)

        // Any index other than 0, 1 or 2, including a negative one, maps to BOTTOM.
        val fcPosition = when (input.positionIndex) {
            0 -> DialDrawer.Position.LEFT
            1 -> DialDrawer.Position.TOP
            2 -> DialDrawer.Position.RIGHT
            else -> DialDrawer.Position.BOTTOM
        }

        GUIWriter.shapeW = shape.width
        GUIWriter.shapeH = shape.height
        GUIWriter.shapeCorner = shape.corners
        // A shape value of 1 is treated as a circle.
        GUIWriter.shapeIsCircle = shape.shape == 1

        DialWriter(outputFile, drawerCover, preview, fcPosition, true)
            .apply { if (customDialNum != null) setCustomDialNum(customDialNum) }
            .execute()

        // The default preview name uses the same millis value as the default dial file name.
        val outputPreviewFile = input.outputPreviewFile ?: File(parentFolder, "$currentTimeMillis.jpg")
        saveJpeg(outputPreviewFile, preview)

        // The id comes from the written file, not from the input, so a mismatch is only logged and
        // the output is still returned.
        val parsedDialId = FcDialHelper.parseDialId(outputFile).toString()
        if (customDialNum != null && customDialNum != parsedDialId.toIntOrNull()) {
            Timber.w("customDialId mismatch: requested=$customDialNum, actual=$parsedDialId")
        }

        return WKDialStyleAbility.CreateOutput(outputFile, outputPreviewFile, parsedDialId)
    }

    /**
     * Throws IOException when the stream cannot be opened or the data does not decode.
     */
    fun loadBitmap(context: Context, uri: Uri): Bitmap {
        return decodeBitmap(context, uri) ?: throw IOException()
    }

    fun saveJpeg(file: File, bitmap: Bitmap) {
        BufferedOutputStream(FileOutputStream(file)).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    /**
     * Returns null when UriUtil gives no stream or when BitmapFactory cannot decode the data.
     */
    fun decodeBitmap(context: Context, uri: Uri): Bitmap? = UriUtil.openInputStream(context, uri)?.use {
        BitmapFactory.decodeStream(it)
    }
}
