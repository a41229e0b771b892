/*
 * Builds a customized watch face from a template archive plus user images or video. exportTo
 * unpacks the template into templateDir. updateDialSource then picks a render mode from the
 * background inputs, stores it in sourceType and extracts the matching archive into the dial
 * folder. That call must come first, because modifyDialBin and modifyDialConfig both branch on
 * sourceType and edit the files it extracted. modifyDialBin crops the backgrounds to the device
 * shape, overlays the chosen style and patches TSC-encoded images into res.bin; modifyDialConfig
 * stamps a new Id into config.json and writes positions, the active style and tint into
 * screen.json.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import androidx.core.net.toFile
import com.shenju.cameracapturer.OSIJni
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility.CreateInputCompat
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility.DanMuConfig
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.base.download.AssetCopyDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.download.UriCopyDownloader
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.UriUtil
import com.pritezo.wearkit.base.utils.ZipUtil
import com.pritezo.wearkit.base.utils.video.VideoCropHelper
import com.pritezo.wearkit.prototb.internal.ability.dial.ProtoTbDialStyleAbility.DialInputUris
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._Shape
import com.pritezo.wearkit.prototb.util.TarUtil
import com.pritezo.wearkit.prototb.util.TscEncoder
import com.pritezo.wearkit.prototb.util.TscFormat
import io.reactivex.rxjava3.functions.Function
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * Works over a template directory; the dial subfolder holds the extracted archive whose res.bin,
 * config.json and screen.json are edited in place.
 */
internal class DialStyleTemplate(
    private val context: Context,
    private val cacheDir: File,
    private val templateDir: File,
    private val deviceInfo: _DeviceInfo
) : DialEngine {

    /**
     * Every file this engine patches lives here; updateDialSource empties and refills it through
     * extractArchive's default deleteExisting.
     */
    private val dialDir: File = File(templateDir, "dial")
    /**
     * Stays BASE until updateDialSource runs. It decides which archive was extracted, which slots
     * modifyDialBin writes and which screen.json branch runs, so all three must see the same
     * value.
     */
    private var sourceType: RenderMode = RenderMode.BASE

    override fun workDir(): File {
        return dialDir
    }

    /**
     * Returns the preview bitmap, which is the cropped background with the style overlaid.
     * Requires non-empty inputs and backgroundUris (first() throws on empty), a non-null styleUri
     * and an existing res.bin. Slot 0 of res.bin gets the preview, and higher slots get
     * backgrounds depending on the mode.
     */
    override fun modifyDialBin(
        constraint: WKDialStyleConstraint,
        inputs: List<CreateInputCompat>,
        localUri: DialInputUris,
        config: DanMuConfig?,
        maxVideoMillis: Long,
        outputQuality: WKDialQuality,
    ): Bitmap {
        val shape: _Shape = deviceInfo.shape
        val preview = deviceInfo.preview

        // In VIDEO mode, frames are cropped to JPEGs, the first frame becomes the background, all
        // frames are encoded into videos/0.hex, and the temporary frames folder is then deleted.
        val capturedBitmap = if (sourceType == RenderMode.VIDEO) {
            val frameDir = FileUtil.getDir(dialDir, "videos") ?: throw IOException()
            val processedDir = FileUtil.getDir(dialDir, "frames") ?: throw IOException()
            val offset = inputs.first().videoOffsetMillis
            val value = inputs.first().videoDurationMillis
            // The offset is clamped to at least 0. The duration is kept only if it is within
            // 1..maxVideoMillis; otherwise maxVideoMillis is used, so with a max of 15000 both 0
            // and 90000 become 15000. blockingAwait blocks the calling thread until cropping
            // finishes.
            VideoCropHelper.mediaCodec().cropFrames(
                context,
                localUri.backgroundUris.first(),
                processedDir.path + File.separator + "frame_%04d.jpg",
                inputs.first().videoRect,
                shape.width,
                shape.height,
                if (offset > 0) offset else 0,
                if (value in 1..maxVideoMillis) {
                    value
                } else {
                    maxVideoMillis
                },
                20
            ).blockingAwait()

            // The frame name pattern numbers files with four zero-padded digits, and
            // frame_0001.jpg is read as the first frame; the padding also makes the lexical sort
            // below follow frame order.
            val capturedFrameFile = File(processedDir, "frame_0001.jpg")
            val capturedBitmap = HELPER.cropToShape(
                BitmapFactory.decodeFile(capturedFrameFile.absolutePath) ?: throw IOException(),
                shape
            )

            // The names are sorted so the encoder receives frames in sequence; list() is asserted
            // non-null, so an unreadable folder throws NullPointerException.
            val files =
                processedDir.list()!!.asList().sorted().map { processedDir.path + File.separator + it }
            val outputFile = File(frameDir, "0.hex")
            val osijni = OSIJni()
            // closeEncoder sits in finally, so the native encoder is closed even when encoding
            // throws.
            try {
                osijni.runEncoderFromImageList(files, outputFile.absolutePath, shape.width, shape.height, 20, 350, 1)
            } finally {
                osijni.closeEncoder()
            }
            // Only 0.hex is kept; the intermediate JPEGs are removed once encoded.
            processedDir.deleteRecursively()
            capturedBitmap
        } else {
            // In non-video modes only the first background is used here; an image that cannot be
            // decoded raises IOException.
            val uri = localUri.backgroundUris.first()
            val backgroundBitmap =
                HELPER.openUriStream(context, uri).use { BitmapFactory.decodeStream(it) } ?: throw IOException()
            HELPER.cropToShape(backgroundBitmap, shape)
        }

        val firstInput = inputs.first()
        // styleIndex must be within constraint.styles, otherwise the list lookup throws.
        val style = constraint.styles[firstInput.styleIndex]
        val stream: InputStream? = HELPER.openUriStream(context, localUri.styleUri!!)
        var previewBitmap = stream.use { BitmapFactory.decodeStream(it) }
        // A missing positions list or an out-of-range positionIndex yields null, which the compose
        // call below turns into offset (0, 0).
        val position = constraint.allowPositions?.getOrNull(firstInput.positionIndex)

        // If the style image does not decode, the preview is just the background. composeStyle
        // recycles only the style bitmap, so capturedBitmap stays usable for the slot writes
        // below.
        previewBitmap = if (previewBitmap != null) {
            HELPER.composeStyle(
                capturedBitmap, previewBitmap, position?.xAxis?.toFloat() ?: 0f, position?.yAxis?.toFloat() ?: 0f,
                style.width, style.height, firstInput.colorTint
            )
        } else {
            capturedBitmap
        }

        val resFile = File(dialDir, "res.bin")
        if (!resFile.exists()) throw FileNotFoundException("res.bin file miss")

        // Opened "rw" to patch the existing file in place; its length never changes, because each
        // slot must receive exactly its recorded size.
        val randomAccess = RandomAccessFile(resFile, "rw")
        try {
        // Slot layout by mode: MULT writes the preview at slot 0 and background i at slot i+1,
        // reusing the already cropped first background; VIDEO writes only the preview, since
        // frames go to 0.hex; BASE writes the preview and one background; DANMU is rejected.
        when (sourceType) {
            RenderMode.MULT -> {
                writeSlotImage(randomAccess, previewBitmap, preview, 0)
                localUri.backgroundUris.forEachIndexed { index, uri ->
                    val frame = if (index == 0) {
                        capturedBitmap
                    } else {
                        val backgroundBitmap = HELPER.openUriStream(context, uri).use { BitmapFactory.decodeStream(it) } ?: throw IOException()
                        HELPER.cropToShape(backgroundBitmap, shape)
                    }
                    writeSlotImage(randomAccess, frame, shape, index + 1)
                }
            }
            RenderMode.VIDEO -> {
                writeSlotImage(randomAccess, previewBitmap, preview, 0)
            }
            RenderMode.BASE -> {
                writeSlotImage(randomAccess, previewBitmap, preview, 0)
                writeSlotImage(randomAccess, capturedBitmap, shape, 1)
            }
            RenderMode.DANMU -> throw WKUnsupportedException()
            else -> {}
        }
        } finally {
            randomAccess.close()
        }
        return previewBitmap
    }

    /**
     * Returns the newly generated dial Id as a string. config.json is rewritten before screen.json
     * is checked, so a missing screen.json throws FileNotFoundException after the new Id is
     * already saved.
     */
    override fun modifyDialConfig(
        constraint: WKDialStyleConstraint,
        inputs: List<CreateInputCompat>,
        config: DanMuConfig?,
        width: Int,
    ): String {

        val model = File(dialDir, "config.json")
        val dialId: Long
        if (model.exists()) {
            val addModel = JSONObject(model.readText())
            // The Id comes from ProtoTbDialStyleAbility.generateId using the current render mode's
            // code, so it differs per sourceType.
            dialId = ProtoTbDialStyleAbility.generateId(sourceType.code, 1)
            addModel.put("Id", dialId)
            model.writeText(addModel.toString())

        } else {
            throw FileNotFoundException("config.json file miss")
        }

        val screen = File(dialDir, "screen.json")
        if (screen.exists()) {
            val addModel = JSONObject(screen.readText())
            // In MULT mode, preset 0 holds one property list per style, and preset 1 holds one
            // entry per background slot.
            val value = addModel.getJSONObject("ViewModel").getJSONArray("Presets")

            if (sourceType == RenderMode.MULT) {
                val first = value.getJSONObject(0)
                    .getJSONArray("Values")
                val last = value.getJSONObject(1)
                    .getJSONArray("Values")

                // The x and y property templates are read from entry 0 of the slot list and then
                // stripped from it. Index 2 is removed before index 1 so that the first removal
                // does not shift the second.
                val xTemplate = last.getJSONObject(0)
                    .getJSONArray("PropertyValues")
                    .getJSONObject(1)
                val yTemplate = last.getJSONObject(0)
                    .getJSONArray("PropertyValues")
                    .getJSONObject(2)
                last.getJSONObject(0)
                    .getJSONArray("PropertyValues").apply {
                        remove(2)
                        remove(1)
                    }

                // More inputs than slots is rejected. Extra slots are dropped from the front: with
                // 3 slots and 2 inputs, index 0 is removed once, leaving 2.
                if (inputs.size > last.length()) {
                    throw IllegalArgumentException("input size error")
                }

                //剔除多余的，先添加的先剔除
                while (last.length() > inputs.size) last.remove(0)

                // Inputs are mapped in reverse, so slot i takes inputs[size-1-i]; with two inputs,
                // slot 0 gets inputs[1]. Each slot appends its x and y values (0 without a
                // position) and then copies of every property of its style.
                for (i in 0 until last.length()) {

                    val input = inputs[inputs.size - i - 1]
                    val jItem = last.getJSONObject(i)
                    val jsonArray = jItem.getJSONArray("PropertyValues")

                    // Copying through toString() gives each slot its own JSONObject, so editing
                    // one slot's value never changes the template or another slot.
                    val xValue = JSONObject(xTemplate.toString())
                    val position = constraint.allowPositions?.getOrNull(input.positionIndex)
                    xValue.put("ValueData", position?.xAxis ?: 0)
                    jsonArray.put(jsonArray.length(), xValue)

                    val yValue = JSONObject(yTemplate.toString())
                    val position1 = constraint.allowPositions?.getOrNull(input.positionIndex)
                    yValue.put("ValueData", position1?.yAxis ?: 0)
                    jsonArray.put(jsonArray.length(), yValue)

                    val styleValue =
                        first.getJSONObject(input.styleIndex).getJSONArray("PropertyValues")
                    for (idx in 0 until styleValue.length()) {

                        jsonArray.put(jsonArray.length(), JSONObject(styleValue.getJSONObject(idx).toString()))
                    }
                }
            } else {
                // Preset 0's Values list the styles by Id. ActiveId is set to the Id at
                // styleIndex, and is left unchanged if the index is out of range.
                val jItem = value.getJSONObject(0)
                val idStr = jItem.getJSONArray("Values")
                val ids = (0 until idStr.length()).map {
                    idStr.getJSONObject(it).getLong("Id")
                }
                val input = inputs.first()
                val id: Long? = ids.getOrNull(input.styleIndex)
                id?.run {
                    jItem.put("ActiveId", id)
                }
                // The position is written to Children[1].Style.Position only when a positions list
                // exists and positionIndex falls inside it.
                constraint.allowPositions?.run {
                    val position = getOrNull(input.positionIndex)
                    position?.run {
                        val subStyle = addModel.getJSONArray("Children")
                            .getJSONObject(1)
                            .getJSONObject("Style")
                            .getJSONObject("Position")
                        subStyle.put("X", position.xAxis)
                        subStyle.put("Y", position.yAxis)
                    }
                }

                // The tint applies only when styleIndex is in range and colorTint is non-null.
                // Every SerializableColor property of that style gets the int split into channels;
                // for example, 0x80FF0000 becomes A 128, R 255, G 0, B 0.
                val color = input.colorTint
                if (idStr.length() > input.styleIndex && color != null) {
                    val jsonValue = idStr.getJSONObject(input.styleIndex).getJSONArray("PropertyValues")
                    val jsonLength = jsonValue.length()
                    for (jIndex in jsonLength - 1 downTo 0) {
                        val rs = jsonValue.getJSONObject(jIndex)
                        if (rs.getString("ValueDataTypeName") == "SerializableColor") {
                            rs.put(
                                "ValueData",
                                JSONObject()
                                    .put("A", Color.alpha(color))
                                    .put("R", Color.red(color))
                                    .put("G", Color.green(color))
                                    .put("B", Color.blue(color))
                            )
                        }
                    }
                }
            }
            screen.writeText(addModel.toString())
        } else {
            throw FileNotFoundException("screen.json file miss")
        }

        return dialId.toString()
    }

    /**
     * Looks up slot `position` in a table starting at HEADER_SIZE with 8 bytes per entry: a 4-byte
     * data position followed by a 4-byte size, both read with bytes2Int(..., false). Slot 1's
     * entry is at 520. The encoded image goes to dataPosition + DATA_OFFSET. Slot 0 uses TSC12A
     * and others TSC12.
     */
    fun writeSlotImage(
        file: RandomAccessFile,
        bitmap: Bitmap,
        shape: _Shape,
        position: Int
    ) {
        val format = if (position == 0) TscFormat.TSC12A else TscFormat.TSC12
        val outSize = TscEncoder.getTscSize(shape.width, shape.height, format)
        val outByte = ByteArray(outSize)
        // The bitmap is scaled to the shape size so the encoded length matches the size stored for
        // the slot; any mismatch throws IOException before anything is written.
        val scaled = Bitmap.createScaledBitmap(bitmap, shape.width, shape.height, true)
        TscEncoder.encodeImage(HELPER.toRgbaBytes(scaled), outByte, shape.width, shape.height, format, 0)

        val byte = ByteArray(4)
        val offset = position * 8 + HEADER_SIZE
        file.seek(offset)
        file.read(byte)
        val sizePosition = BytesUtil.bytes2Int(byte, false)
        file.read(byte)
        val imageSize = BytesUtil.bytes2Int(byte, false)
        if (imageSize != outSize) throw IOException("size error imageSize:" + imageSize + " bufferSize:" + outSize)
        file.seek(sizePosition + DATA_OFFSET)
        file.write(outByte, 0, outSize)
    }

    /**
     * Chooses the render mode: an MP4 first background gives VIDEO, otherwise more than one
     * background gives MULT, otherwise BASE. For each mode the zip archive is preferred and the
     * tar is the fallback. DanMu support is rejected up front, and an empty backgroundUris list
     * throws.
     */
    override fun updateDialSource(
        localUri: DialInputUris,
        isFirst: Boolean,
        supportDanMu: Boolean
    ) {
        if (supportDanMu) throw WKUnsupportedException()
        val archive = if (UriUtil.isVideoMP4(context, localUri.backgroundUris.first())) {
            sourceType = RenderMode.VIDEO
            File(templateDir, "video.zip").takeIf { it.exists() } ?: File(templateDir, "video.tar")
        } else if (localUri.backgroundUris.size > 1) {
            sourceType = RenderMode.MULT
            File(templateDir, "mult.zip").takeIf { it.exists() } ?: File(templateDir, "mult.tar")
        } else {
            sourceType = RenderMode.BASE
            File(templateDir, "base.zip").takeIf { it.exists() } ?: File(templateDir, "base.tar")
        }

        // The message uses the base name of the last candidate, e.g. "Not found base.zip or .tar".
        if (!archive.exists()) throw FileNotFoundException("Not found " + archive.nameWithoutExtension + ".zip or .tar")

        HELPER.extractArchive(archive, dialDir)
    }

    /**
     * Deletes all of templateDir first, including any dial extracted earlier, and then unpacks the
     * template. Asset URIs are copied out of the APK, local file URIs are used directly, and
     * anything else is copied through ContentResolver. blockingGet waits for the last progress
     * emission, and lastOrError fails if the download emits nothing.
     */
    override fun exportTo(templateUri: Uri) {
        templateDir.deleteRecursively()

        val uriPath = templateUri.toString()
        val inFilePath = uriPath.startsWith("file:///android_asset/")
        // Only copies made here are deleted after extraction
        var needDelete = true
        val archive = if (inFilePath) {
            val fileDownloader = AssetCopyDownloader(context, cacheDir, 0)
            // Strips the asset prefix to get the path relative to the APK assets folder.
            fileDownloader.download(uriPath.substringAfterLast("file:///android_asset/"), null, true)
                .lastOrError().map(AssetDownloadFileMapper).blockingGet()
        } else {
            // toFile throws for non-file schemes; runCatching turns that into null so such URIs
            // fall through to the copying branch.
            val file = runCatching { templateUri.toFile() }.getOrNull()
            if (file != null && file.exists()) {
                needDelete = false
                file
            } else {
                val downloader = UriCopyDownloader(context, cacheDir, 0)
                downloader.download(uriPath, null, true)
                    .lastOrError().map(UriDownloadFileMapper).blockingGet()
            }
        }
        //解压
        try {
            // The archive type follows the file extension. The finally block removes temporary
            // copies even when extraction fails, while a caller's own file is left in place.
            HELPER.extractArchive(archive, templateDir)
        } finally {
            if (needDelete) archive.delete()
        }
    }

    companion object {
        /**
         * HEADER_SIZE is where the res.bin slot table starts; DATA_OFFSET is added to each slot's
         * stored data position before writing.
         */
        const val HEADER_SIZE = 512L
        const val DATA_OFFSET = 24L
        val HELPER = DialBitmapHelper()

        /**
         * Unwraps the final download result; a result that is not a File throws
         * ClassCastException.
         */
        object AssetDownloadFileMapper : Function<ProgressResult<File>, File> {
            override fun apply(p: ProgressResult<File>): File {
                return p.result as File
            }
        }

        object UriDownloadFileMapper : Function<ProgressResult<File>, File> {
            override fun apply(p: ProgressResult<File>): File {
                return p.result as File
            }
        }
    }

    class DialBitmapHelper {
        /**
         * 将 Bitmap 转换为 RGB 格式的 byte[]（去透明通道）
         * @param bgrOrder 是否按 BGR 顺序输出
         */
        fun toRgbBytes(bitmap: Bitmap, bgrOrder: Boolean = false): ByteArray {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val out = ByteArray(w * h * 3)
            var idx = 0
            for (pixel in pixels) {
                val r = pixel shr 16 and 0xFF
                val g = pixel shr 8 and 0xFF
                val b = pixel and 0xFF
                if (bgrOrder) {
                    out[idx++] = b.toByte()
                    out[idx++] = g.toByte()
                    out[idx++] = r.toByte()
                } else {
                    out[idx++] = r.toByte()
                    out[idx++] = g.toByte()
                    out[idx++] = b.toByte()
                }
            }
            return out
        }

        /**
         * 将 Bitmap 转换为 RGBA 格式的 byte[]
         * @param preMultiply 是否进行预乘 Alpha（预乘时按 BGRA 顺序输出）
         */
        fun toRgbaBytes(bitmap: Bitmap, preMultiply: Boolean = false): ByteArray {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val out = ByteArray(w * h * 4)
            var idx = 0
            for (pixel in pixels) {
                val a = (pixel shr 24) and 0xFF
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF
                if (preMultiply) {
                    out[idx++] = (b * a / 255).toByte()
                    out[idx++] = (g * a / 255).toByte()
                    out[idx++] = (r * a / 255).toByte()
                    out[idx++] = a.toByte()
                } else {
                    out[idx++] = r.toByte()
                    out[idx++] = g.toByte()
                    out[idx++] = b.toByte()
                    out[idx++] = a.toByte()
                }
            }
            return out
        }

        /**
         * 将 Bitmap 像素转换为 RGBA byte[]
         */
        fun pixelsToRgba(bitmap: Bitmap): ByteArray {
            val size = Math.multiplyExact(bitmap.width, bitmap.height)
            val pixels = IntArray(size)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val rgba = ByteArray(Math.multiplyExact(size, 4))
            for (i in 0 until size) {
                val c = pixels[i]
                val base = i * 4
                rgba[base] = Color.red(c).toByte()
                rgba[base + 1] = Color.green(c).toByte()
                rgba[base + 2] = Color.blue(c).toByte()
                rgba[base + 3] = Color.alpha(c).toByte()
            }
            return rgba
        }

        /**
         * Copies the background into a new bitmap of the same size and config, then draws the
         * style on top. A style exactly the size of the background is drawn at the origin,
         * ignoring x, y and the target size. The style bitmap is recycled, so callers must not
         * reuse it; the background is left intact.
         */
        fun composeStyle(
            bgBitmap: Bitmap,
            styleBitmap: Bitmap,
            x: Float,
            y: Float,
            targetWidth: Int,
            targetHeight: Int,
            tint: Int?
        ): Bitmap {
            val width = bgBitmap.width
            val height = bgBitmap.height
            val result = bgBitmap.config?.let { Bitmap.createBitmap(width, height, it) }
                ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            // The background is drawn before the color filter is set, so only the style gets
            // tinted. SRC_IN keeps the style's alpha and replaces its color with the tint.
            canvas.drawBitmap(bgBitmap, Matrix(), paint)
            if (tint != null) {
                paint.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
            }
            //判断是否是全屏图，如果是直接绘制，否则按照大小绘制
            if (styleBitmap.width == bgBitmap.width && styleBitmap.height == bgBitmap.height) {
                canvas.drawBitmap(styleBitmap, 0f, 0f, paint)
            } else {
                val drawBitmap =
                    Bitmap.createScaledBitmap(styleBitmap, targetWidth, targetHeight, true)
                canvas.drawBitmap(drawBitmap, x, y, paint)
                drawBitmap.recycle()
            }
            styleBitmap.recycle()
            return result
        }

        /**
         * Produces a shape-sized bitmap on black: type 1 masks to a circle, and any other type
         * masks to a rounded rectangle with `corners` radius. A mismatched source is stretched on
         * each axis independently, so aspect ratio is not preserved. The input bitmap is recycled.
         */
        fun cropToShape(bitmap: Bitmap, shape: _Shape): Bitmap {
            // 创建目标位图
            val targetBitmap = Bitmap.createBitmap(shape.width, shape.height, Bitmap.Config.ARGB_8888)
            val outputBitmap = targetBitmap

            val canvas = Canvas(outputBitmap)

            val paint = Paint()
            canvas.drawColor(Color.BLACK)

            val rect = RectF(0f, 0f, shape.width.toFloat(), shape.height.toFloat())

            // 创建形状遮罩
            val saveCount = canvas.saveLayer(rect, paint, Canvas.ALL_SAVE_FLAG)

            with(canvas) {
                if (shape.shape == 1) {
                    drawCircle(shape.width / 2f, shape.width / 2f, shape.width / 2f, paint)
                } else {
                    drawRoundRect(rect, shape.corners.toFloat(), shape.corners.toFloat(), paint)
                }
            }

            // 设置混合模式
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))

            // 绘制原图（通过 Matrix 或直接绘制）
            if (bitmap.width == shape.width && bitmap.height == shape.height) {
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
            } else {
                val scaleMatrix = Matrix()
                val scaleX = shape.width.toFloat() / bitmap.width.toFloat()
                val scaleY = shape.height.toFloat() / bitmap.height.toFloat()
                scaleMatrix.setScale(scaleX, scaleY)
                canvas.drawBitmap(bitmap, scaleMatrix, paint)
            }

            // 恢复画布层
            canvas.restoreToCount(saveCount)
            paint.setXfermode(null)
            bitmap.recycle()
            return outputBitmap
        }

        /**
         * 解压 zip 或 tar 格式的文件到指定路径，可选在解压前清空目标路径
         */
        fun extractArchive(srcFile: File, dstFile: File, deleteExisting: Boolean = true) {
            if (deleteExisting && dstFile.exists()) dstFile.deleteRecursively()
            when (srcFile.extension) {
                "tar" -> TarUtil.extractTar(srcFile, dstFile, false)
                "zip" -> ZipUtil.unzipFile(srcFile, dstFile)
                else -> throw IllegalArgumentException()
            }
        }

        /**
         * URIs with the asset prefix are opened from APK assets; all others go through
         * ContentResolver, which may return null.
         */
        fun openUriStream(context: Context, uri: Uri): InputStream? {
            val uriPath = uri.toString()
            return if (uriPath.startsWith("file:///android_asset/")) {
                context.assets.open(uriPath.substringAfterLast("file:///android_asset/"))
            } else {
                context.contentResolver.openInputStream(uri)
            }
        }

        /**
         * 将 RGBA 格式的 byte[] 转为 Bitmap
         */
        fun rgbaToBitmap(rgbaBytes: ByteArray, width: Int, height: Int): Bitmap {
            val pixelCount = width * height
            val pixels = IntArray(pixelCount)
            var idx = 0
            for (i in rgbaBytes.indices step 4) {
                val r = rgbaBytes[i].toInt() and 0xFF
                val g = rgbaBytes[i + 1].toInt() and 0xFF
                val b = rgbaBytes[i + 2].toInt() and 0xFF
                val a = rgbaBytes[i + 3].toInt() and 0xFF
                pixels[idx++] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        }
    }
}
