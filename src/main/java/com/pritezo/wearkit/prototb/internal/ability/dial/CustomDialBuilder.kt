/*
 * Builds a custom watch face from a template archive and user media. A template is unpacked into a
 * working directory, and its screen.json is checked against the render mode. User images, video or
 * DanMu items are encoded into res.bin, and config.json and screen.json are edited to reference
 * the new images. updateDialSource must run first, since it sets the mode and the directory that
 * workDir() returns. modifyDialBin then rebuilds res.bin and stores the MULT slot indices and
 * prepared DanMu items in fields that modifyDialConfig reads, so those calls must run in that
 * order on one instance.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.core.net.toFile
import com.galvozo.abpartool.ParTool
import com.galvozo.abpartool.utils.ImageUtils
import com.shenju.cameracapturer.OSIJni
import com.pritezo.wearkit.apis.ability.dial.DanMuCoord
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.base.download.AssetCopyDownloader
import com.pritezo.wearkit.base.download.UriCopyDownloader
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.DecodedGif
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.GifFrameDecoder
import com.pritezo.wearkit.base.utils.UriUtil
import com.pritezo.wearkit.base.utils.video.FFmpegAviConverter
import com.pritezo.wearkit.base.utils.video.VideoCropHelper
import com.pritezo.wearkit.prototb.internal.ability.dial.ProtoTbDialStyleAbility.DialInputUris
import com.pritezo.wearkit.prototb.internal.ability.dial.RenderMode.BASE
import com.pritezo.wearkit.prototb.internal.ability.dial.RenderMode.DANMU
import com.pritezo.wearkit.prototb.internal.ability.dial.RenderMode.MULT
import com.pritezo.wearkit.prototb.internal.ability.dial.RenderMode.VIDEO
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._Shape
import com.pritezo.wearkit.prototb.util.TscEncoder
import com.pritezo.wearkit.prototb.util.TscFormat
import com.pritezo.wearkit.prototb.util.W30I8Encoder
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import kotlin.math.max

/**
 * res.bin 结构：
 * [16~21]   板子型号
 * [28~31]   文件总长度
 * [108~111] 图片数量
 * [512~]    图片地址表（每项 8 字节：地址 + 大小）
 * 之后为图片数据，末尾补齐 4 字节后写入 "TOPSTEPE"（8字节尾标）
 */
internal class CustomDialBuilder(
    private val context: Context,
    private val cacheDir: File,
    private val templateDir: File,
    private val deviceInfo: _DeviceInfo,
) : DialEngine {

    /**
     * Set only by setDialDir and read through workDir(). Any call that touches the working
     * directory before updateDialSource has run throws UninitializedPropertyAccessException.
     */
    private lateinit var dialDir: File
    /**
     * Chosen by resolveTemplateType in updateDialSource. It decides which widgets validateTemplate
     * demands and which branch modifyDialBin and modifyDialConfig take.
     */
    private var templateType: RenderMode = BASE
    /**
     * Table slots of the MULT images actually written by the last modifyDialBin. modifyDialConfig
     * builds one preset per entry and uses the first as the background source. When the list is
     * empty, it leaves the presets untouched.
     */
    private var multiPresetIndices: List<Int> = emptyList()

    /**
     * DanMu items from the last modifyDialBin, with imageIndex already set to their res.bin slots.
     * modifyDialConfig builds the DanMu plan from these.
     */
    private var danMuItems: List<DanMuItemPrepared> = emptyList()

    /**
     * Finds named widgets in screen.json. The section searched depends on the name: widgets are in
     * Children, timers in Setting.Timers, and presets in ViewModel.Presets.
     */
    class ScreenJsonLookup {

        // Returns the first entry whose Name matches. It returns null when the name has no known
        // section, when the section is missing, or when nothing matches; it never throws for an
        // absent widget.
        fun findWidget(screenJson: JSONObject, name: String): JSONObject? {
            val parent = resolveWidgetParent(screenJson, name) ?: return null
            for (index in 0 until parent.length()) {
                val widget = parent.optJSONObject(index) ?: continue
                if (widget.optString("Name") == name) {
                    return widget
                }
            }
            return null
        }

        // An unknown name maps to null, so findWidget treats it as absent.
        private fun resolveWidgetParent(screenJson: JSONObject, name: String): JSONArray? {
            return when (name) {
                KEY_BG_WIDGET,
                KEY_TIME_WIDGET,
                KEY_DANMU_WIDGET,
                KEY_ANIM -> screenJson.optJSONArray("Children")
                KEY_DANMU_TIMER,
                KEY_MULTIPLE_TIMER -> screenJson
                    .optJSONObject("Setting")
                    ?.optJSONArray("Timers")
                KEY_TIME_PRESETS,
                KEY_MULTIPLE_PRESETS -> screenJson
                    .optJSONObject("ViewModel")
                    ?.optJSONArray("Presets")
                else -> null
            }
        }
    }

    companion object {
        const val TAG = "Pb#CustomDial"

        /**
         * Stateless, so one shared instance serves every lookup.
         */
        private val SCREEN_JSON = ScreenJsonLookup()

        const val KEY_TIME_PRESETS = "time_presets"
        const val KEY_MULTIPLE_PRESETS = "multiple_presets"
        const val KEY_BG_WIDGET = "bg_widget"
        const val KEY_DANMU_WIDGET = "danmu_widget"
        const val KEY_ANIM = "anim"
        const val KEY_TIME_WIDGET = "time_widget"
        const val KEY_DANMU_TIMER = "danmu_timer"
        const val KEY_MULTIPLE_TIMER = "multiple_timer" // 多模板切换定时器
        /**
         * A MULT template must carry exactly this many preset Values and this many distinct image
         * slots; modifyDialBin enforces both.
         */
        const val PRESET_COUNT = 10
        /**
         * Size of the header written before each W30 image payload. It is counted by
         * paddedFrameSize and filled by writeW30Header.
         */
        const val W30_HEADER_SIZE = 24
        /**
         * Encoding codes that writeW30Header stores in byte 1 of the W30 image header.
         */
        const val TSC12_TYPE: Byte = 0x34
        const val TSC12A_TYPE: Byte = 0x35
        const val LOSSLESS_TSC12_TYPE: Byte = 0x0F
        const val LOSSLESS_TSC12A_TYPE: Byte = 0x10
        const val ANIM_TYPE: Byte = 0x0A

        /**
         * Trailer that verifyFooter checks on the old file and that is appended after the 4-byte
         * padding of temp.bin.
         */
        @JvmField
        val FOOTER = "TOPSTEPE".toByteArray(Charsets.US_ASCII)
    }

    /**
     * Returns null when the helper cannot open the URI or BitmapFactory cannot decode it. The
     * stream is closed in both cases.
     */
    fun loadBitmap(uri: Uri): Bitmap? {
        val stream = DialStyleTemplate.HELPER.openUriStream(context, uri) ?: return null
        stream.use { return BitmapFactory.decodeStream(it) }
    }

    /**
     * TSC12 编码前将 bitmap 宽度裁剪为偶数。
     */
    fun trimToEvenWidth(bitmap: Bitmap): Bitmap {
        // Example: width 201 gives 200 and a new bitmap, while width 200 returns the same object.
        // When a copy is made the input is recycled, so callers must use only the returned bitmap.
        val even = bitmap.width - bitmap.width % 2
        if (even == bitmap.width) return bitmap
        // A 1-pixel-wide image would trim to width 0, so it fails here before createBitmap is
        // called.
        require(even > 0) { "bitmap width too small for TSC12 align: ${bitmap.width}" }
        val aligned = Bitmap.createBitmap(bitmap, 0, 0, even, bitmap.height)
        bitmap.recycle()
        return aligned
    }

    /**
     * 从 AVI 文件头读取 avih chunk 中的总帧数字段。
     */
    fun readAviFrameCount(file: File): Int {
        // Reads at most the first 64 KiB and scans for the avih tag. The AVI main header's
        // total-frame field sits 16 bytes into that header, which is 24 bytes past the tag once
        // the 4-byte tag and the 4-byte size are skipped.
        return RandomAccessFile(file, "r").use { raf ->
            val buf = ByteArray(minOf(raf.length(), 64 * 1024L).toInt())
            raf.readFully(buf)
            // Stops 27 bytes before the end so that the 4-byte read at i+24 stays inside the
            // buffer.
            for (i in 0 until buf.size - 27) {
                if (buf[i] == 'a'.code.toByte() &&
                    buf[i + 1] == 'v'.code.toByte() &&
                    buf[i + 2] == 'i'.code.toByte() &&
                    buf[i + 3] == 'h'.code.toByte()
                ) {
                    val frames = BytesUtil.bytes2Int(buf, i + 24, 4, false)
                    require(frames > 0) { "avi total frames must be > 0, got $frames" }
                    Timber.tag(TAG).i("avi total frames:$frames")
                    return frames
                }
            }
            // Thrown when the scanned prefix holds no tag. A zero or negative count fails the
            // require above instead.
            throw IOException("avih chunk not found in ${file.name}")
        }
    }

    /**
     * 构建追加在 AVI 文件末尾的 LGEX 头块（帧数、宽、高）。
     */
    fun buildAviHeader(width: Int, height: Int, frameCount: Int): ByteArray {
        // Fixed block layout; only the three fields overwritten below change from call to call.
        val header = byteArrayOf(
            'L'.code.toByte(), 'G'.code.toByte(), 'E'.code.toByte(), 'X'.code.toByte(), 0x01, 0x00, 0x02, 0x00,
            'C'.code.toByte(), 'L'.code.toByte(), 'I'.code.toByte(), 'P'.code.toByte(), 12, 0x00, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            'S'.code.toByte(), 'I'.code.toByte(), 'Z'.code.toByte(), 'E'.code.toByte(), 12, 0x00, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x30, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x01, 0x00,
            'L'.code.toByte(), 'G'.code.toByte(), 'H'.code.toByte(), 'X'.code.toByte()
        )
        // Frame count, width and height go at byte offsets 24, 40 and 44. They use the same
        // BytesUtil int encoding as the res.bin fields.
        BytesUtil.int2Bytes(frameCount, false).copyInto(header, 24)
        BytesUtil.int2Bytes(width, false).copyInto(header, 40)
        BytesUtil.int2Bytes(height, false).copyInto(header, 44)
        return header
    }

    fun validateTemplate() {
        // Reads from workDir(), so setDialDir must already have run.
        val screenJson = JSONObject(File(workDir(), "screen.json").readText())
        val bg = SCREEN_JSON.findWidget(screenJson, KEY_BG_WIDGET)
        val multi = SCREEN_JSON.findWidget(screenJson, KEY_MULTIPLE_PRESETS)
        val danmu = SCREEN_JSON.findWidget(screenJson, KEY_DANMU_WIDGET)
        val danmuTimer = SCREEN_JSON.findWidget(screenJson, KEY_DANMU_TIMER)
        val wtype = bg?.optString("WidgetType").orEmpty()
        // First pass: the mode's required widgets must be present. The background type must also
        // match the mode: an image for BASE and DANMU, a video for VIDEO.
        when (templateType) {
            BASE -> require(bg != null && wtype == "ImageWidget") { "BASE template requires bg_widget with WidgetType=ImageWidget, actual:$wtype" }
            MULT -> require(multi != null) { "MULT template requires multiple_presets" }
            VIDEO -> require(bg != null && wtype == "VideoWidget") { "VIDEO template requires bg_widget with WidgetType=VideoWidget, actual:$wtype" }
            DANMU -> {
                require(bg != null && wtype == "ImageWidget") { "DANMU template requires bg_widget with WidgetType=ImageWidget, actual:$wtype" }
                require(danmu != null) { "DANMU template requires danmu_widget" }
                require(danmuTimer != null) { "DANMU template requires danmu_timer" }
            }
        }
        // Second pass: only BASE forbids extra widgets; the other modes accept any additional
        // content.
        when (templateType) {
            BASE -> {
                require(multi == null) { "BASE template must not contain multiple_presets" }
                require(danmu == null && danmuTimer == null) { "BASE template must not contain danmu_widget/danmu_timer" }
            }

            MULT -> {}
            VIDEO -> {}
            DANMU -> {}
        }
    }

    fun isTemplateComplete(dir: File): Boolean {
        // A directory counts as ready only when all three files exist; their contents are not
        // checked.
        return File(dir, "res.bin").exists() &&
                File(dir, "config.json").exists() &&
                File(dir, "screen.json").exists()
    }

    fun copyBytes(raf: RandomAccessFile, out: OutputStream, buffer: ByteArray, offset: Long, size: Int) {
        // Copies exactly size bytes from offset in chunks no larger than the buffer. readFully
        // throws EOFException if the source ends early. A size of 0 or less copies nothing.
        raf.seek(offset)
        var remaining = size
        while (remaining > 0) {
            val read = minOf(remaining, buffer.size)
            raf.readFully(buffer, 0, read)
            out.write(buffer, 0, read)
            remaining -= read
        }
    }

    /**
     * Returns the frames unchanged together with one average interval. Example: durations 100, 100
     * and 50 ms give 250/3 = 83 ms, and a total of 0 gives 1 ms.
     */
    fun prepareGifFrames(gif: DecodedGif): Pair<List<Bitmap>, Int> {
        require(gif.frames.isNotEmpty()) { "GIF must contain at least one frame" }
        require(gif.frames.size == gif.frameDurationsMillis.size) { "GIF frame and duration count mismatch" }
        // Failures from here on recycle every frame before rethrowing. The two checks above throw
        // without recycling.
        try {
            for (frame in gif.frames) {
                require(frame.width > 0 && frame.height > 0) { "GIF dimensions must be positive" }
            }
            var total = 0L
            for (d in gif.frameDurationsMillis) total += d

            val interval = max(1, (total / gif.frames.size).toInt())
            return gif.frames to interval
        } catch (t: Throwable) {
            gif.frames.forEach { if (!it.isRecycled) it.recycle() }
            throw t
        }
    }

    fun renderDanMuPreview(
        shape: _Shape,
        backgroundColor: Int,
        items: List<DanMuItemPrepared>,
    ): Bitmap {
        // Paints the background colour over the full shape, draws each item's main bitmap at its
        // resolved imageX/imageY, then crops to the screen shape. Animation frames are not drawn.
        val preview = Bitmap.createBitmap(shape.width, shape.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(preview)
        canvas.drawColor(backgroundColor)
        for (item in items) {
            canvas.drawBitmap(item.bitmap, item.source.imageX.toFloat(), item.source.imageY.toFloat(), null)
        }
        return DialStyleTemplate.HELPER.cropToShape(preview, shape)
    }

    /**
     * One planned entry of the new res.bin table; tableIndex is the slot. The image comes from
     * bitmap when one is given, otherwise from uri. With neither, the entry is a placeholder:
     * modifyDialBin leaves its table entry zero and writes no data for it.
     */
    data class ImageReplace(
        val type: ImageType,
        val tableIndex: Int,
        val uri: Uri? = null,
        val bitmap: Bitmap? = null,
        val width: Int = 0,
        val height: Int = 0,
        val isLossless: Boolean,
    ) {

        /**
         * Placeholders skip the size check, which is why DanMu placeholders can be built as 0×0.
         */
        init {
            if (!isPlaceholder()) {
                require(width > 0 && height > 0) { "error image size" }
            }
        }

        /**
         * Preview-like images select the alpha-carrying TSC12A or RGBA paths, and this flag is
         * what is passed to ParTool.
         */
        fun isPreviewLike() =
            type == ImageType.PREVIEW || type == ImageType.DANMU || type == ImageType.DANMU_ANIMATION

        fun isPlaceholder() = bitmap == null && uri == null
    }

    /**
     * size is the value written into the table's size field: the byte count on W30 and 0 on 579X.
     */
    class EncodedImage(val bytes: ByteArray, val size: Int)

    enum class ImageType { PREVIEW, DANMU, DANMU_ANIMATION, MULT, BG }

    /**
     * A DanMu item after decoding. Coordinates in source are already resolved to pixels, bitmap is
     * the image to encode, and animFrames holds the decoded GIF frames if there are any.
     * imageIndex starts at 0 and is set by modifyDialBin to the item's slot.
     */
    data class DanMuItemPrepared(
        val source: WKDialStyleAbility.DanMuItem,
        val bitmap: Bitmap,
        val animFrames: List<Bitmap>?,
        val animIntervalMillis: Int,
        var imageIndex: Int = 0,
        val wrapMode: WrapMode = WrapMode.Default(),
        val animTriggerMode: AnchorMode = AnchorMode.ScreenAnchorPercent(),
    ) {

        /**
         * These are captured at construction, so they stay readable after the bitmap is recycled.
         */
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val frameCount = animFrames?.size ?: 0

        /** The item as the caller gave it. */
        val sourceItem: WKDialStyleAbility.DanMuItem
            get() = source
    }

    /**
     * Within this class only Default is ever created.
     */
    sealed class WrapMode(open val offset: Int) {
        class Default(override val offset: Int = 0) : WrapMode(offset) {
            override fun toString() = "Default(offset=$offset)"
        }

        class Flow(override val offset: Int = 0) : WrapMode(offset) {
            override fun toString() = "Flow(offset=$offset)"
        }

        class Single(override val offset: Int = 0) : WrapMode(offset) {
            override fun toString() = "Single(offset=$offset)"
        }
    }

    /**
     * Within this class only ScreenAnchorPercent with its default values is ever created.
     */
    sealed class AnchorMode(open val offset: Int) {
        class SelfVisiblePercent(val percent: Int = 50, override val offset: Int = 0) :
            AnchorMode(
                offset
            ) {
            override fun toString() = "SelfVisiblePercent(percent=$percent, offset=$offset)"
        }

        class ScreenAnchorPercent(val percent: Int = 50, override val offset: Int = 0) :
            AnchorMode(offset) {
            override fun toString() = "ScreenAnchorPercent(percent=$percent, offset=$offset)"
        }
    }

    /**
     * The source is spec.bitmap, or else the URI decoded and cropped to the screen shape. It is
     * scaled to spec.width × spec.height whenever its size differs.
     */
    fun encodeImageReplace(platform: DevicePlatform, spec: ImageReplace, shape: _Shape): EncodedImage {
        var bitmap = spec.bitmap ?: DialStyleTemplate.HELPER.cropToShape(
            loadBitmap(spec.uri!!) ?: throw IOException("decode image fail"),
            shape
        )
        val width = spec.width
        val height = spec.height
        if (bitmap.width != spec.width || bitmap.height != spec.height) {
            val scaled = Bitmap.createScaledBitmap(bitmap, spec.width, spec.height, true)
            // Bitmaps that arrive through the spec belong to the caller and are never recycled
            // here; only bitmaps created in this method are.
            if (bitmap != spec.bitmap) {
                bitmap.recycle()
            }
            bitmap = scaled
        }
        return when (platform) {
            DevicePlatform.LVGL_579X -> {
                val data = ParTool.rawToParv3(
                    ImageUtils.getRawImageData(bitmap),
                    width,
                    height,
                    spec.isPreviewLike(),
                    false,
                )
                if (bitmap != spec.bitmap) bitmap.recycle()
                // A null or empty result is treated as an error; the bitmap has already been
                // released by this point.
                if (data == null || data.isEmpty()) {
                    throw IOException("ParTool encode failed")
                }
                // A size of 0 means 579X images store 0 in the table's size field.
                EncodedImage(data, 0)
            }

            DevicePlatform.LVGL_W30 -> {
                val data = when {
                    // Animation frames always use the W30I8 encoder; their ImageReplace is built
                    // with isLossless set to false.
                    spec.type == ImageType.DANMU_ANIMATION -> {
                        W30I8Encoder.encode(DialStyleTemplate.HELPER.pixelsToRgba(bitmap), width, height)
                    }

                    // Lossless: raw RGBA for preview-like images and raw RGB for all others.
                    spec.isLossless -> {
                        if (spec.isPreviewLike()) DialStyleTemplate.HELPER.toRgbaBytes(
                            bitmap,
                            true
                        ) else DialStyleTemplate.HELPER.toRgbBytes(bitmap, true)
                    }

                    else -> {
                        // Lossy: TSC12A for preview-like images and TSC12 otherwise. The output
                        // buffer is sized by TscEncoder for these dimensions.
                        val tscFormat = if (spec.isPreviewLike()) TscFormat.TSC12A else TscFormat.TSC12
                        val buffer = ByteArray(TscEncoder.getTscSize(width, height, tscFormat))
                        TscEncoder.encodeImage(
                            DialStyleTemplate.HELPER.toRgbaBytes(bitmap),
                            buffer,
                            width,
                            height,
                            tscFormat,
                            0,
                        )
                        buffer
                    }
                }
                if (bitmap != spec.bitmap) bitmap.recycle()

                EncodedImage(data, data.size)
            }

            else -> throw IllegalArgumentException("unknown platform:$platform")
        }
    }

    override fun updateDialSource(localUri: DialInputUris, cloudDial: Boolean, danmu: Boolean) {
        // The mode is chosen first because validateTemplate and the archive choice below both
        // depend on it.
        templateType = resolveTemplateType(localUri, danmu)
        // A template that exportTo unpacked with all three files at its top level is used in
        // place, with no extraction.
        if (isTemplateComplete(templateDir)) {
            setDialDir(templateDir)
            validateTemplate()
            return
        }
        // Pairs the tint archive with the plain archive for the mode. Each name is looked up in
        // templateDir as .zip first, then .tar.
        val (tintTar, tar) = when (templateType) {
            BASE -> findExistingFile(
                "base_tint.zip",
                "base_tint.tar"
            ) to findExistingFile(
                "base.zip",
                "base.tar"
            )

            MULT -> findExistingFile(
                "mult_tint.zip",
                "mult_tint.tar"
            ) to findExistingFile(
                "mult.zip",
                "mult.tar"
            )

            VIDEO -> findExistingFile(
                "video_tint.zip",
                "video_tint.tar"
            ) to findExistingFile(
                "video.zip",
                "video.tar"
            )

            DANMU -> findExistingFile(
                "danmu_tint.zip",
                "danmu_tint.tar"
            ) to findExistingFile("danmu.zip", "danmu.tar")
        }
        // cloudDial prefers the tint archive and otherwise prefers the plain one; if the preferred
        // archive is missing, the other is used. Example: cloudDial true with only base.zip
        // present extracts base.zip.
        var dialFile = if (cloudDial) tintTar else tar
        if (dialFile == null) {
            dialFile = if (cloudDial) tar else tintTar
        }
        if (dialFile == null || !dialFile.exists()) {
            throw FileNotFoundException("Not found dial file for $templateType")
        }
        // Extracts into templateDir/dial. The three files are checked again because the archive
        // may lack them.
        setDialDir(File(templateDir, "dial"))
        DialStyleTemplate.HELPER.extractArchive(dialFile, workDir())
        if (!isTemplateComplete(workDir())) {
            throw FileNotFoundException("Not found dial file for $templateType")
        }
        validateTemplate()
    }

    override fun exportTo(templateUri: Uri) {
        // Any previous template is deleted first, so a failed download or extraction leaves
        // templateDir empty or partial.
        templateDir.deleteRecursively()
        val tempArchive: File
        val deleteArchiveAfterExtract: Boolean
        // Asset URIs are copied into cacheDir using the path after the asset root. The last item
        // the downloader emits is cast to File and waited on.
        if (templateUri.toString().startsWith("file:///android_asset/")) {
            tempArchive =
                AssetCopyDownloader(context, cacheDir, 0L).download(
                    templateUri.toString().substringAfterLast("file:///android_asset/"),
                    null,
                    true
                ).lastOrError().map { it as File }.blockingGet()
            deleteArchiveAfterExtract = true
        } else {
            // A file URI that resolves to an existing file is extracted in place and kept. Any
            // other URI is copied into cacheDir first.
            val localFile = runCatching { templateUri.toFile() }.getOrNull()
            if (localFile != null && localFile.exists()) {
                tempArchive = localFile
                deleteArchiveAfterExtract = false
            } else {
                tempArchive = UriCopyDownloader(
                    context,
                    cacheDir,
                    0L
                ).download(templateUri.toString(), null, true)
                    .lastOrError().map { it as File }.blockingGet()
                deleteArchiveAfterExtract = true
            }
        }
        try {
            DialStyleTemplate.HELPER.extractArchive(tempArchive, templateDir)
        } finally {
            // Only archives this method copied are deleted; a caller's own file is left alone.
            if (deleteArchiveAfterExtract) {
                tempArchive.delete()
            }
        }
    }

    /**
     * Returns the first name that exists in templateDir, in the order given, or null if none
     * exist.
     */
    fun findExistingFile(vararg fileNames: String): File? {
        for (fileName in fileNames) {
            val candidate = File(templateDir, fileName)
            if (candidate.exists()) {
                return candidate
            }
        }
        return null
    }

    override fun workDir(): File = dialDir

    fun setDialDir(dir: File) {
        dialDir = dir
    }

    /**
     * Rebuilds res.bin for the current mode and returns the preview stored at slot 0. It renders
     * the mode's source image, optionally composes the style tint, and plans table entries as
     * ImageReplace records. It then streams temp.bin: the header, a reserved table, any gap bytes,
     * and each slot either copied from the old file or freshly encoded. Finally it writes the real
     * table, padding, footer and total length, and temp.bin replaces res.bin.
     */
    override fun modifyDialBin(
        constraint: WKDialStyleConstraint,
        inputs: List<WKDialStyleAbility.CreateInputCompat>,
        localUri: DialInputUris,
        config: WKDialStyleAbility.DanMuConfig?,
        target: Long,
        quality: WKDialQuality,
    ): Bitmap {
        Timber.tag(TAG).i("modifyDialBin mode:$templateType quality:$quality")
        // Cleared first, so modifyDialConfig never sees slots or items from an earlier run if this
        // one fails.
        multiPresetIndices = emptyList()
        danMuItems = emptyList()
        val shape = deviceInfo.shape
        val preview = deviceInfo.preview
        val video = deviceInfo.video
        Timber.tag(TAG).i("shape:$shape")
        Timber.tag(TAG).i("preview:$preview")
        Timber.tag(TAG).i("video:$video")
        val tempBinFile = File(workDir(), "temp.bin")
        // Collects every DanMu bitmap and frame so they are recycled after success, and again,
        // guarded by isRecycled, in finally on failure.
        val itemBitmaps = mutableListOf<Bitmap>()
        try {
            // res.bin is opened read-write but only read from; all output goes to temp.bin.
            val result = RandomAccessFile(File(workDir(), "res.bin"), "rw").use { raf ->
                // seek到16处读取表盘适配的板子型号
                raf.seek(16)
                // The six board-name bytes are decoded with the platform default charset. A name
                // that DevicePlatform does not know stops the build.
                val platformBytes = ByteArray(6)
                raf.readFully(platformBytes)
                val platformName = String(platformBytes)
                val platform = DevicePlatform.fromName(platformName)
                    ?: throw IllegalArgumentException("unknown platform:$platformName")
                Timber.tag(TAG).i("platform:$platform")

                // 先完成当前模板私有内容的本地渲染与编码前准备，再统一进入编码。
                val bitmap = when (templateType) {
                    BASE, MULT -> {
                        // base: 用用户第一张大背景；mult: 以第一张图做预览图，其他按 mult 槽位使用。
                        val source = DialStyleTemplate.HELPER.cropToShape(
                            loadBitmap(localUri.imageUris().first()) ?: throw IOException("decode image fail"),
                            shape
                        )
                        source
                    }

                    // W30 encodes the frames to videos/0.hex and 579X converts the video to
                    // videos/0.avi. Both paths return a preview frame cropped to the shape.
                    VIDEO -> when (platform) {
                        DevicePlatform.LVGL_W30 -> renderVideoFrames(inputs, localUri, shape, video, target, quality)
                        DevicePlatform.LVGL_579X -> renderVideoPreview(inputs, localUri, shape, video, target)
                        else -> throw IllegalArgumentException("unknown platform:$platform")
                    }

                    DANMU -> {
                        requireNotNull(config)
                        // Items are prepared losslessly only at LOSSLESS quality; on W30 that same
                        // flag decides whether the width is trimmed to even.
                        val preparedItems = buildDanMuItems(config, shape, platform, quality == WKDialQuality.LOSSLESS)
                        preparedItems.forEach { item ->
                            itemBitmaps += item.bitmap
                            item.animFrames?.let { frames ->
                                itemBitmaps += frames
                            }
                        }
                        danMuItems = preparedItems
                        val preview = renderDanMuPreview(
                            shape,
                            config.backgroundColor,
                            danMuItems
                        )
                        preview
                    }
                }
                // Only the first input's style and position drive the tint. A style index out of
                // range, a missing tint URI or an undecodable tint leaves the bitmap as it is.
                val stylePath = inputs.first()
                val style = constraint.styles.getOrNull(stylePath.styleIndex)
                val tintUri = localUri.tintUri()
                val renderedBitmap = if (style != null && tintUri != null) {
                    val tint = loadBitmap(tintUri)
                    val position = constraint.allowPositions?.getOrNull(stylePath.positionIndex)
                    if (tint != null) {
                        DialStyleTemplate.HELPER.composeStyle(
                            bitmap,
                            tint,
                            (position?.xAxis ?: 0).toFloat(),
                            (position?.yAxis ?: 0).toFloat(),
                            style.width,
                            style.height,
                            stylePath.colorTint
                        )
                    } else {
                        bitmap
                    }
                } else {
                    bitmap
                }

                // The array is 4096 bytes although only 512 are read. Once those 512 bytes are
                // written out, the same array is reused as the copy buffer and as scratch space
                // for W30 headers.
                val header = ByteArray(4096)
                raf.seek(0)
                raf.readFully(header, 0, 512)
                // A zero or negative image count means the template cannot be used.
                val imageCount = BytesUtil.bytes2Int(header, 108, 4, false)
                Timber.tag(TAG).i("imageCount:$imageCount")
                require(imageCount > 0) { "error imageCount:$imageCount" }

                val imageList = mutableListOf<ImageReplace>()
                // 根据模板类型构造本次要替换的图片计划，但不在这里直接写 temp.bin。
                // 最终写出仍由循环体内分别处理“替换旧图”与“追加新图”。
                val newCount = run {
                    val screenJson = JSONObject(File(workDir(), "screen.json").readText())
                    imageList.add(ImageReplace(ImageType.PREVIEW, 0, null, renderedBitmap, preview.width, preview.height, quality == WKDialQuality.LOSSLESS))
                    when (templateType) {
                        BASE -> {
                            val bgWidget = SCREEN_JSON.findWidget(screenJson, KEY_BG_WIDGET)
                            // The background's Source.Value is its table slot. Slot 0 holds the
                            // preview, so valid slots run from 1 to imageCount - 1.
                            val bgImageIndex = bgWidget!!.getString("WidgetType").let {
                                require(it == "ImageWidget") { "require WidgetType == ImageWidget" }
                                bgWidget.getJSONObject("Source").getInt("Value")
                            }
                            require(bgImageIndex in 1 until imageCount) { "require index$bgImageIndex in [1,$imageCount)" }
                            imageList.add(ImageReplace(ImageType.BG, bgImageIndex, null, bitmap, shape.width, shape.height, quality == WKDialQuality.LOSSLESS))
                            imageCount
                        }

                        MULT -> {
                            // Insertion order keeps the presets in screen order. Duplicates
                            // collapse, and the size check below rejects that.
                            val uniqueIndexes = LinkedHashSet<Int>()
                            val presetWidget = SCREEN_JSON.findWidget(screenJson, KEY_MULTIPLE_PRESETS)!!
                            val values = presetWidget.getJSONArray("Values")
                            require(values.length() == PRESET_COUNT) { "require Values.length == 10, actual:${values.length()}" }
                            for (i in 0 until values.length()) {
                                val propertyValues = values.getJSONObject(i).getJSONArray("PropertyValues")
                                for (j in 0 until propertyValues.length()) {
                                    // Only the first image-source property of each preset is
                                    // taken.
                                    if (propertyValues.getJSONObject(j).optString("ValueDataTypeName") != "WidgetImageSourceModel") continue
                                    val index = propertyValues.getJSONObject(j).getJSONObject("ValueData").getInt("Value")
                                    require(index in 1 until imageCount) { "require index$index in [1,$imageCount)" }
                                    uniqueIndexes += index
                                    break
                                }
                            }
                            require(uniqueIndexes.size == PRESET_COUNT) { "require unique indexes == 10, actual:${uniqueIndexes.size}" }

                            // Images beyond the template's ten slots are appended after the old
                            // table. Example: imageCount 30 with 12 images gives i=10 and 11 slots
                            // 30 and 31, and expectedCount = max(30-10+12, 30) = 32. With 5
                            // images, i=5..9 have no URI and become placeholders, and the count
                            // stays 30.
                            val templateSlots = uniqueIndexes.toList()
                            val loopCount = max(templateSlots.size, localUri.imageUris().size)
                            for (i in 0 until loopCount) {
                                val replaceIndex = templateSlots.getOrNull(i) ?: (i - PRESET_COUNT + imageCount)
                                val replaceUri = localUri.imageUris().getOrNull(i)
                                // Only the first slot reuses the bitmap already cropped above; the
                                // other slots decode their URI during encoding.
                                imageList.add(ImageReplace(ImageType.MULT, replaceIndex, replaceUri, if (i == 0) replaceUri?.let { bitmap } else null, shape.width, shape.height, quality == WKDialQuality.LOSSLESS))
                            }
                            val expectedCount = max(imageCount - PRESET_COUNT + localUri.imageUris().size, imageCount)
                            // Only slots that will hold a real image are recorded for
                            // modifyDialConfig.
                            multiPresetIndices = imageList
                                .filter { it.type == ImageType.MULT && !it.isPlaceholder() }
                                .map { it.tableIndex }
                            expectedCount
                        }

                        VIDEO -> {
                            // Video mode plans only the preview replacement here; the video data
                            // is written under videos/ by the render step.
                            imageCount
                        }

                        DANMU -> {
                            // The template's background, overlay and animation frames all become
                            // placeholders. Their slots get zero table entries and their old bytes
                            // are dropped.
                            val placeholders = linkedSetOf<Int>()
                            val bg = SCREEN_JSON.findWidget(screenJson, KEY_BG_WIDGET)!!
                            require(bg.getString("WidgetType") == "ImageWidget") { "require WidgetType == ImageWidget" }
                            val bgIndex = bg.getJSONObject("Source").getInt("Value")
                            require(bgIndex in 1 until imageCount) { "require index$bgIndex in [1,$imageCount)" }
                            placeholders += bgIndex
                            val overlay = SCREEN_JSON.findWidget(screenJson, KEY_DANMU_WIDGET)!!
                            require(overlay.getString("WidgetType") == "ImageWidget") { "require WidgetType == ImageWidget" }
                            val overlayIndex = overlay.getJSONObject("Source").getInt("Value")
                            require(overlayIndex in 1 until imageCount) { "require index$overlayIndex in [1,$imageCount)" }
                            placeholders += overlayIndex
                            SCREEN_JSON.findWidget(screenJson, KEY_ANIM)?.let { anim ->
                                val firstIndex = anim.getJSONObject("Source").getInt("Value")
                                val frameCount = anim.getInt("FrameCount")
                                require(frameCount > 0 && firstIndex in 1 until imageCount) { "anim resource range is invalid" }
                                // addExact throws on overflow instead of wrapping. The range
                                // firstIndex until end must also fit within the old table.
                                val end = Math.addExact(firstIndex, frameCount)
                                require(end <= imageCount) { "anim resource range exceeds imageCount" }
                                for (index in firstIndex until end) {
                                    placeholders += index
                                }
                            }
                            placeholders.forEach { index -> imageList.add(ImageReplace(ImageType.DANMU, index, null, null, 0, 0, quality == WKDialQuality.LOSSLESS)) }
                            // New DanMu images are appended after the old table, each item
                            // followed by its frames. Example: imageCount 12, item A with 3 frames
                            // and item B with none gives A→12, frames 13–15 and B→16, so newCount
                            // is 17.
                            var cursor = imageCount
                            for (item in danMuItems) {
                                item.imageIndex = cursor
                                imageList.add(ImageReplace(ImageType.DANMU, cursor, null, item.bitmap, item.bitmapWidth, item.bitmapHeight, quality == WKDialQuality.LOSSLESS))
                                cursor++
                                item.animFrames?.forEach { frame ->
                                    imageList.add(ImageReplace(ImageType.DANMU_ANIMATION, cursor, null, frame, frame.width, frame.height, false))
                                    cursor++
                                }
                            }
                            cursor
                        }
                    }
                }
                // The write loop walks slots in ascending order and consumes planned entries one
                // at a time, so the list must be sorted by slot.
                if (imageList.size > 1) {
                    imageList.sortBy { it.tableIndex }
                }

                Timber.tag(TAG).i("imageList:%s", imageList.joinToString(","))
                Timber.tag(TAG).i("newCount:$newCount")
                // The table is written as zeros first to reserve its space. It is filled in during
                // the loop and written back at offset 512 afterwards.
                val addressTable = ByteArray(newCount * 8)
                FileOutputStream(tempBinFile).use { out ->
                    BytesUtil.int2Bytes(newCount, false).let { count ->
                        header[108] = count[0]; header[109] = count[1]; header[110] = count[2]; header[111] = count[3]
                    }
                    // The header goes out with the new image count at 108. The total length at 28
                    // is patched at the end.
                    out.write(header, 0, 512)
                    out.write(addressTable)
                    val oldTable = ByteArray(imageCount * 8)
                    raf.seek(512)
                    raf.readFully(oldTable)
                    val firstAddr = BytesUtil.bytes2Int(oldTable, 0, 4, false)
                    // Bytes between the end of the old table and the first image are copied
                    // unchanged.
                    if (firstAddr > 512 + oldTable.size) {
                        copyBytes(raf, out, header, (512 + oldTable.size).toLong(), firstAddr - (512 + oldTable.size))
                    }
                    // Every image moves 8 bytes further per added table entry. Example: 20 old and
                    // 25 new entries with firstAddr 672 start writing at 712.
                    var writePos = firstAddr + (newCount - imageCount) * 8
                    val replaceIndex = imageList.iterator()
                    var next = if (replaceIndex.hasNext()) replaceIndex.next() else null
                    for (index in 0 until newCount) {
                        // A planned entry applies only when its slot equals this index; the
                        // iterator then advances to the next one.
                        val replace = if (next?.tableIndex == index) next.also { next = if (replaceIndex.hasNext()) replaceIndex.next() else null }
                        else null
                        val entryOffset = index * 8
                        val sourceOffset: Int
                        val payloadSize: Int
                        val payloadLength: Int
                        // Slots beyond the old table must have a real image planned, or the build
                        // fails.
                        if (index >= imageCount) {
                            val currentReplace = replace
                            require(currentReplace != null && !currentReplace.isPlaceholder()) {
                                "missing ImageReplace for new tableIndex=$index, newCount=$newCount"
                            }
                            val imageReplace = currentReplace
                            val data = encodeImageReplace(platform, imageReplace, shape)
                            Timber.tag(TAG).i("EncodeAdd(bytes:${data.bytes.size}, size:${data.size})")
                            payloadSize = data.size
                            BytesUtil.int2Bytes(writePos, false).copyInto(addressTable, entryOffset)
                            BytesUtil.int2Bytes(payloadSize, false).copyInto(addressTable, entryOffset + 4)
                            // W30 gets a freshly built 24-byte header before the payload.
                            if (platform == DevicePlatform.LVGL_W30) {
                                val headerBuffer = ByteArray(W30_HEADER_SIZE)
                                writeW30Header(headerBuffer, imageReplace, data)
                                out.write(headerBuffer)
                            }
                            out.write(data.bytes)
                            payloadLength = data.bytes.size
                        } else {
                            sourceOffset = BytesUtil.bytes2Int(oldTable, entryOffset, 4, false)
                            val currentReplace = replace
                            // Unchanged slot: the old bytes are copied from its address up to the
                            // next image's address, or up to the footer for the last image. Any
                            // header or padding stored with the image is therefore kept.
                            if (currentReplace == null) {
                                payloadSize = BytesUtil.bytes2Int(oldTable, entryOffset + 4, 4, false)
                                payloadLength = payloadSize
                                BytesUtil.int2Bytes(writePos, false).copyInto(addressTable, entryOffset)
                                BytesUtil.int2Bytes(payloadLength, false).copyInto(addressTable, entryOffset + 4)
                                val nextAddr = if (index != imageCount - 1)
                                    BytesUtil.bytes2Int(oldTable, (index + 1) * 8, 4, false)
                                else {
                                    // The last old image ends where the verified footer begins.
                                    verifyFooter(raf)
                                    raf.length().toInt() - FOOTER.size
                                }
                                val size = nextAddr - sourceOffset
                                require(size > 0) { "invalid copySize:$size for image index:$index oldAddr:$sourceOffset" }
                                copyBytes(raf, out, header, sourceOffset.toLong(), size)
                                writePos += size
                                continue
                            }
                            Timber.tag(TAG).i(currentReplace.toString())
                            // Placeholders write nothing, keep a zero table entry and do not
                            // advance writePos.
                            if (currentReplace.isPlaceholder()) {
                                continue
                            }
                            val data = encodeImageReplace(platform, currentReplace, shape)
                            Timber.tag(TAG).i("EncodeReplace(bytes:${data.bytes.size}, size:${data.size})")
                            payloadSize = data.size
                            BytesUtil.int2Bytes(writePos, false).copyInto(addressTable, entryOffset)
                            BytesUtil.int2Bytes(payloadSize, false).copyInto(addressTable, entryOffset + 4)
                            if (platform == DevicePlatform.LVGL_W30) {
                                // For a replacement, the old image's W30 header is read first, so
                                // the bytes that writeW30Header does not set keep their old
                                // values.
                                raf.seek(sourceOffset.toLong())
                                raf.readFully(header, 0, W30_HEADER_SIZE)
                                writeW30Header(header, currentReplace, data)
                                out.write(header, 0, W30_HEADER_SIZE)
                            }
                            out.write(data.bytes)
                            payloadLength = data.bytes.size
                        }
                        // Advances by the payload plus the W30 header where one was written; 579X
                        // adds nothing.
                        writePos += paddedFrameSize(platform, payloadLength)
                    }
                }
                RandomAccessFile(tempBinFile, "rw").use { out ->
                    out.seek(512)
                    out.write(addressTable)
                    // Pads the file to a multiple of 4 bytes, appends the footer, then stores the
                    // final length at offset 28. Example: a length of 1030 gets 2 zero bytes
                    // before the footer.
                    val pad = ((4 - out.length() % 4) % 4).toInt()
                    if (pad > 0) {
                        out.seek(out.length())
                        out.write(ByteArray(pad))
                    }
                    out.seek(out.length())
                    out.write(FOOTER)
                    out.seek(28)
                    out.write(BytesUtil.int2Bytes(out.length().toInt(), false))
                }
                // In DANMU the base bitmap is the rendered preview. It is recycled only when tint
                // composition produced a different bitmap to return.
                if (templateType == DANMU && bitmap != renderedBitmap && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
                renderedBitmap
            }
            itemBitmaps.forEach { if (!it.isRecycled) it.recycle() }
            val resBin = File(workDir(), "res.bin")
            // The old res.bin is deleted before the rename. If renaming fails, the
            // copy-then-delete fallback still puts temp.bin in its place.
            resBin.delete()
            if (!tempBinFile.renameTo(resBin)) {
                tempBinFile.copyTo(resBin, overwrite = true)
                tempBinFile.delete()
            }
            return result
        } finally {
            itemBitmaps.forEach { if (!it.isRecycled) it.recycle() }
        }
    }

    /**
     * Writes a newly generated Id into config.json, updates screen.json for the mode, and returns
     * that Id as a string. MULT and DANMU write and return inside their branches. BASE and VIDEO
     * fall through to the time-preset update at the end. MULT and DANMU depend on fields left by
     * modifyDialBin.
     */
    override fun modifyDialConfig(
        constraint: WKDialStyleConstraint,
        inputs: List<WKDialStyleAbility.CreateInputCompat>,
        config: WKDialStyleAbility.DanMuConfig?,
        intervalMillis: Int,
    ): String {
        val configFile = File(workDir(), "config.json")
        val configJson = JSONObject(configFile.readText())
        val uniqueId = ProtoTbDialStyleAbility.generateId(templateType.code, 1)
        configJson.put("Id", uniqueId)
        configFile.writeText(configJson.toString())

        val screenFile = File(workDir(), "screen.json")
        val screenJson = JSONObject(screenFile.readText())
        when (templateType) {
            BASE -> {

            }

            MULT -> {
                val presetWidget = SCREEN_JSON.findWidget(screenJson, KEY_MULTIPLE_PRESETS)
                val values = presetWidget?.getJSONArray("Values")
                val stylePresetWidget = SCREEN_JSON.findWidget(screenJson, KEY_TIME_PRESETS)
                val styleValues = stylePresetWidget?.getJSONArray("Values")
                // Presets are rebuilt only when modifyDialBin recorded slots. Otherwise the
                // template's presets stay as they are and only the timer below changes.
                if (presetWidget != null && values != null && multiPresetIndices.isNotEmpty()) {
                    // The first preset is kept as a pattern, all presets are removed, and then one
                    // copy per recorded slot is added with Id baseId - index. Example: baseId 100
                    // with three slots gives Ids 100, 99 and 98, and ActiveId becomes 100.
                    val template = values.getJSONObject(0)
                    while (values.length() > 0) {
                        values.remove(0)
                    }
                    val baseId = template.getLong("Id")
                    for (index in multiPresetIndices.indices) {
                        // Inputs beyond the end of the list fall back to the first input.
                        val currentInput = inputs.getOrNull(index) ?: inputs.first()
                        val renderedTemplate = JSONObject(template.toString())
                        renderedTemplate.put("Id", baseId - index)
                        val properties = renderedTemplate.getJSONArray("PropertyValues")
                        val propertyValue = (0 until properties.length())
                            .asSequence()
                            .map { properties.getJSONObject(it) }
                            .firstOrNull { it.optString("ValueDataTypeName") == "WidgetImageSourceModel" }
                            ?: throw IllegalArgumentException("MULT preset missing WidgetImageSourceModel in PropertyValues")
                        // Each copy's image source points at its recorded slot, in the order
                        // modifyDialBin produced them.
                        propertyValue.getJSONObject("ValueData").put("Value", multiPresetIndices[index])

                        if (styleValues != null && styleValues.length() > 0) {
                            // A style index beyond the time presets falls back to the first
                            // preset.
                            val styleSource = if (styleValues.length() > currentInput.styleIndex) {
                                styleValues.getJSONObject(currentInput.styleIndex)
                            } else {
                                styleValues.getJSONObject(0)
                            }
                            val styleProperties = styleSource.getJSONArray("PropertyValues")
                            // 第一个 WidgetCoord 写 x，其后的写 y
                            var coordAssigned = false
                            // Copies of the style preset's properties are appended to this MULT
                            // preset's own PropertyValues, with coordinates and colour filled in
                            // from the input.
                            for (i in 0 until styleProperties.length()) {
                                val sourceProperty = styleProperties.getJSONObject(i)
                                val currentProperty = JSONObject(sourceProperty.toString())
                                when (currentProperty.optString("ValueDataTypeName")) {
                                    "WidgetCoord" -> {
                                        val position = constraint.allowPositions?.getOrNull(currentInput.positionIndex)
                                        currentProperty.put(
                                            "ValueData",
                                            if (!coordAssigned) {
                                                coordAssigned = true
                                                position?.xAxis ?: 0
                                            } else {
                                                position?.yAxis ?: 0
                                            }
                                        )
                                    }
                                    "SerializableColor" -> {
                                        // The colour is stored as separate A, R, G and B channel
                                        // values. With no tint, the copied value stays as the
                                        // template had it.
                                        val tint = currentInput.colorTint
                                        if (tint != null) {
                                            currentProperty.put(
                                                "ValueData",
                                                org.json.JSONObject()
                                                    .put("A", android.graphics.Color.alpha(tint))
                                                    .put("R", android.graphics.Color.red(tint))
                                                    .put("G", android.graphics.Color.green(tint))
                                                    .put("B", android.graphics.Color.blue(tint))
                                            )
                                        }
                                    }
                                }
                                properties.put(currentProperty)
                            }
                        }
                        values.put(renderedTemplate)
                    }
                    presetWidget.put("ActiveId", baseId)
                    // The background widget, if there is one, starts on the first recorded slot.
                    SCREEN_JSON.findWidget(screenJson, KEY_BG_WIDGET)
                        ?.getJSONObject("Source")
                        ?.put("Value", multiPresetIndices.first())
                }
                // A positive interval enables the switching timer, with PeriodMs stored as a
                // string; zero or a negative value disables it.
                SCREEN_JSON.findWidget(screenJson, KEY_MULTIPLE_TIMER)?.also { timer ->
                    if (intervalMillis > 0) {
                        timer.put("Enabled", true)
                        timer.put("PeriodMs", intervalMillis.toString())
                    } else {
                        timer.put("Enabled", false)
                    }
                }
                screenFile.writeText(screenJson.toString())
                return uniqueId.toString()
            }

            VIDEO -> {}
            DANMU -> {
                // Without a config, the background defaults to black.
                val finalBackgroundColor = config?.backgroundColor ?: Color.BLACK
                screenJson.getJSONObject("Style").getJSONObject("Colors").put(
                    "Background",
                    org.json.JSONObject()
                        .put("A", android.graphics.Color.alpha(finalBackgroundColor))
                        .put("R", android.graphics.Color.red(finalBackgroundColor))
                        .put("G", android.graphics.Color.green(finalBackgroundColor))
                        .put("B", android.graphics.Color.blue(finalBackgroundColor))
                )
                // The DanMu timer period must parse as a positive integer. It is passed to
                // DanMuPlan.build together with the items and the screen size.
                val drawPeriodMillis = SCREEN_JSON.findWidget(screenJson, KEY_DANMU_TIMER)
                    ?.get("PeriodMs")
                    ?.toString()
                    ?.toIntOrNull()
                require(drawPeriodMillis != null && drawPeriodMillis > 0) {
                    "danmu_timer.PeriodMs must be positive"
                }
                val plan = DanMuPlan.build(
                    danMuItems,
                    deviceInfo.shape.width,
                    deviceInfo.shape.height,
                    drawPeriodMillis,
                )
                val generated = DialTemplateEditor.buildDial(screenJson, plan)
                // The generated screen is checked against the plan before it is written.
                verifyDanMuPlan(generated, plan)
                screenFile.writeText(generated.toString())
                return uniqueId.toString()
            }
        }
        // BASE and VIDEO: selects the time preset at the first input's style index and, where it
        // exists, fills in its coordinates and colour in place.
        val presetWidget = SCREEN_JSON.findWidget(screenJson, KEY_TIME_PRESETS)
        if (presetWidget != null) {
            val values = presetWidget.getJSONArray("Values")
            val stylePresetIds = (0 until values.length()).map { index ->
                values.getJSONObject(index).getLong("Id")
            }
            val input = inputs.first()
            stylePresetIds.getOrNull(input.styleIndex)?.let { active ->
                presetWidget.put("ActiveId", active)
            }
            if (values.length() > input.styleIndex) {
                val properties = values.getJSONObject(input.styleIndex).getJSONArray("PropertyValues")
                val position = constraint.allowPositions?.getOrNull(input.positionIndex)
                val tint = input.colorTint
                // The first WidgetCoord gets x and later ones get y. With no position, the
                // coordinates stay as the template had them.
                var coordAssigned = false
                for (index in 0 until properties.length()) {
                    val property = properties.getJSONObject(index)
                    when (property.optString("ValueDataTypeName")) {
                        "WidgetCoord" -> {
                            if (position != null) {
                                property.put(
                                    "ValueData",
                                    if (!coordAssigned) position.xAxis.also { coordAssigned = true }
                                    else position.yAxis
                                )
                            }
                        }
                        "SerializableColor" -> {
                            if (tint != null) {
                                property.put(
                                    "ValueData",
                                    org.json.JSONObject()
                                        .put("A", android.graphics.Color.alpha(tint))
                                        .put("R", android.graphics.Color.red(tint))
                                        .put("G", android.graphics.Color.green(tint))
                                        .put("B", android.graphics.Color.blue(tint))
                                )
                            }
                        }
                    }
                }
            }
        }
        screenFile.writeText(screenJson.toString())
        return uniqueId.toString()
    }

    /**
     * 24字节 W30 图片头：固定标识 / 编码类型 / 标志 / 宽 / 高 / byteStride / dataSize / headerSize。
     */
    fun writeW30Header(header24: ByteArray, header: ImageReplace, imgData: EncodedImage) {
        // Fills bytes 0..9 and 12..19. Bytes 10..11 and 20..23 are left untouched, which keeps the
        // old header's values when the buffer was read from res.bin.
        require(header24.size >= W30_HEADER_SIZE) { "W30 image header must be 24 bytes" }
        header24[0] = 25
        val encode = when {
            header.type == ImageType.DANMU_ANIMATION -> ANIM_TYPE
            header.isLossless -> if (header.isPreviewLike()) LOSSLESS_TSC12A_TYPE else LOSSLESS_TSC12_TYPE
            else -> if (header.isPreviewLike()) TSC12A_TYPE else TSC12_TYPE
        }
        header24[1] = encode
        // The flags field is 1 only for lossless TSC12A images and 0 for everything else.
        if (encode == LOSSLESS_TSC12A_TYPE) {
            BytesUtil.short2Bytes(1, false).copyInto(header24, 2)
        } else {
            BytesUtil.short2Bytes(0, false).copyInto(header24, 2)
        }
        BytesUtil.short2Bytes(header.width.toShort(), false).copyInto(header24, 4)
        BytesUtil.short2Bytes(header.height.toShort(), false).copyInto(header24, 6)
        // Bytes per row: 1 per pixel for animation frames, 4 or 3 for lossless RGBA or RGB, and 12
        // bits per pixel for TSC. Example: width 240 gives 240, 960, 720 or 360.
        val stride = when {
            header.type == ImageType.DANMU_ANIMATION -> header.width
            header.isLossless -> if (header.isPreviewLike()) header.width * 4 else header.width * 3
            else -> header.width * 12 / 8
        }
        Timber.tag(TAG).i("stride:$stride")
        BytesUtil.short2Bytes(stride.toShort(), false).copyInto(header24, 8)
        // Offset 12 holds the payload byte count, and offset 16 holds this header's own size, 24.
        BytesUtil.int2Bytes(imgData.bytes.size, false).copyInto(header24, 12)
        BytesUtil.int2Bytes(24, false).copyInto(header24, 16)
    }

    /**
     * Decodes each item's image and optional GIF, resolves its coordinates to pixels for the
     * screen, and returns the items in config order. Every bitmap created is tracked, so all of
     * them are recycled if any item fails.
     */
    fun buildDanMuItems(
        config: WKDialStyleAbility.DanMuConfig,
        shape: _Shape,
        platform: DevicePlatform,
        isLossless: Boolean,
    ): List<DanMuItemPrepared> {
        val generatedBitmaps = mutableListOf<Bitmap>()
        try {
            val decoder = GifFrameDecoder(context)
            return config.items.map { item ->
                val baseBitmap = loadBitmap(item.imageUri) ?: throw IOException("decode DanMu image failed")
                // W30 lossy output uses TSC12, so the width is trimmed to even. Lossless output
                // and 579X keep the original width.
                val bitmap = if (platform == DevicePlatform.LVGL_W30 && !isLossless) {
                    trimToEvenWidth(baseBitmap)
                } else {
                    baseBitmap
                }
                generatedBitmaps += bitmap
                var finalAnimX = item.animX
                var finalAnimY = item.animY
                var animIntervalMillis = 0
                // Animation coordinates are resolved against the first GIF frame's size. Without a
                // GIF they stay as given and the interval stays 0.
                val animFrames = item.animUri?.let { animUri ->
                    val gif = decoder.decode(animUri)
                    val firstFrame = gif.frames.first()
                    finalAnimX = DanMuCoord.resolveX(item.animX, shape.width, firstFrame.width)
                    finalAnimY = DanMuCoord.resolveY(item.animY, shape.height, firstFrame.height)
                    val pair = prepareGifFrames(gif)
                    animIntervalMillis = pair.second
                    pair.first.also(generatedBitmaps::addAll)
                }
                DanMuItemPrepared(
                    source = item.copy(
                        imageX = DanMuCoord.resolveX(item.imageX, shape.width, bitmap.width),
                        imageY = DanMuCoord.resolveY(item.imageY, shape.height, bitmap.height),
                        animX = finalAnimX,
                        animY = finalAnimY,
                    ),
                    bitmap = bitmap,
                    animFrames = animFrames,
                    animIntervalMillis = animIntervalMillis,
                    imageIndex = 0,
                    wrapMode = WrapMode.Default(0),
                    animTriggerMode = AnchorMode.ScreenAnchorPercent(),
                )
            }
        } catch (t: Throwable) {
            generatedBitmaps.forEach { if (!it.isRecycled) it.recycle() }
            throw t
        }
    }

    /**
     * 579X：将视频转为 AVI 并追加头块，同时生成预览图。
     */
    fun renderVideoPreview(
        list: List<WKDialStyleAbility.CreateInputCompat>,
        localUri: DialInputUris,
        shape: _Shape,
        videoShape: _Shape,
        maxDurationMillis: Long
    ): Bitmap {
        // The video shape is used when it has a positive size; otherwise the screen shape is used.
        val sourceShape = videoShape.takeIf { it.width > 0 && it.height > 0 } ?: shape
        val videosDir = FileUtil.getDir(workDir(), "videos") ?: throw IOException()
        // videos/ is emptied first so that no earlier output remains.
        videosDir.deleteRecursively()
        if (videosDir.exists() || videosDir.mkdirs()) {
            val videoUri = localUri.uris.first()
            // A duration outside 1..max becomes max. Example: with max 15000, both 0 and 20000
            // become 15000, while 8000 stays. A negative offset becomes 0.
            val trimDurationMillis =
                list.first().videoDurationMillis.let { if (it in 1..maxDurationMillis) it else maxDurationMillis }

            val sourcePathInfo = UriUtil.getFilePath(context, videoUri)
                ?: throw IOException("Cannot resolve video path: $videoUri")
            val sourcePath = sourcePathInfo.path
                ?: throw IOException("Cannot resolve video path: $videoUri")
            val aviFile = File(videosDir, "0.avi")
            val previewOutput = File(workDir(), "preview_frame.jpg")
            try {
                FFmpegAviConverter.convertMp4ToAvi(
                    sourcePath, aviFile,
                    sourceShape.width,
                    sourceShape.height,
                    list.first().videoRect,
                    list.first().videoOffsetMillis.let { if (it > 0) it else 0L },
                    trimDurationMillis,
                    5,
                    16000,
                    sourceShape.corners,
                    shape.shape == 1,
                    previewOutput
                )
                val totalFrames = readAviFrameCount(aviFile)
                // After conversion, the block holding the frame count and size is appended to the
                // end of 0.avi.
                FileOutputStream(aviFile, true).use { out -> out.write(buildAviHeader(sourceShape.width, sourceShape.height, totalFrames)) }
                val previewBitmap = BitmapFactory.decodeFile(previewOutput.absolutePath) ?: throw IOException("decode preview failed")
                val result = DialStyleTemplate.HELPER.cropToShape(previewBitmap, shape)
                previewOutput.delete()
                // The resolved source file is deleted only when its path differs from the URI's
                // own path.
                if (sourcePath != videoUri.path) File(sourcePath).delete()
                return result
            } catch (t: Throwable) {
                previewOutput.delete()
                if (sourcePath != videoUri.path) File(sourcePath).delete()
                throw t
            }
        } else {
            throw IOException("videosDir mkdirs fail")
        }
    }

    /**
     * W30：裁剪视频帧并用 OSIJni 编码。
     */
    fun renderVideoFrames(
        list: List<WKDialStyleAbility.CreateInputCompat>,
        localUri: DialInputUris,
        shape: _Shape,
        videoShape: _Shape,
        maxDurationMillis: Long,
        quality: WKDialQuality,
    ): Bitmap {
        val sourceShape = videoShape.takeIf { it.width > 0 && it.height > 0 } ?: shape
        val videosDir = FileUtil.getDir(workDir(), "videos") ?: throw IOException()
        videosDir.deleteRecursively()
        if (!videosDir.exists() && !videosDir.mkdirs()) {
            throw IOException("videosDir mkdirs fail")
        }

        val startMillis = list.first().videoOffsetMillis.let { if (it > 0) it else 0L }
        val durationMillis = list.first().videoDurationMillis.let { if (it in 1..maxDurationMillis) it else maxDurationMillis }
        val videoUri = localUri.uris.first()
        val videoRect = list.first().videoRect
        val cacheKey = listOf(videoUri, videoRect, sourceShape.width, sourceShape.height, startMillis, durationMillis)
        // Frames are extracted into a cache directory keyed by URI, crop rectangle, size, start
        // and duration, so a repeat call with the same inputs can reuse them. The directory is
        // released in finally.
        val cacheDir = FrameCache.acquire(context.cacheDir, cacheKey) { tempDir ->
            VideoCropHelper.ffmpeg()
                .cropFrames(
                    context,
                    videoUri,
                    tempDir.path + File.separator + "frame_%04d.jpg",
                    videoRect,
                    sourceShape.width,
                    sourceShape.height,
                    startMillis,
                    durationMillis,
                    30,
                    100
                )
                .blockingAwait()
        }
        try {
            // The first extracted frame becomes the preview.
            val previewBitmap = BitmapFactory.decodeFile(
                File(cacheDir, "frame_0001.jpg").absolutePath
            ) ?: throw IOException()
            val renderedPreview = DialStyleTemplate.HELPER.cropToShape(
                previewBitmap,
                shape,
            )
            // Names sort lexically; the zero-padded frame_%04d pattern keeps them in frame order.
            val frameFiles = cacheDir.list()?.sorted() ?: throw IOException("no frames generated")
            val frameList = ArrayList<String>(frameFiles.size)
            for (frameFile in frameFiles) {
                frameList.add(cacheDir.path + File.separator + frameFile)
            }
            require(frameList.isNotEmpty()) { "no frames generated" }
            val isLossless = quality == WKDialQuality.LOSSLESS
            val jni = OSIJni()
            try {
                // Lossless keeps every frame, while other qualities thin the list through
                // FrameCache.removeEveryThird; the remaining encoder arguments also change with
                // quality. The encoder is closed even when encoding throws.
                jni.runEncoderFromImageList(
                    if (isLossless) frameList else FrameCache.removeEveryThird(frameList),
                    File(videosDir, "0.hex").absolutePath,
                    sourceShape.width,
                    sourceShape.height,
                    if (isLossless) 30 else 20,
                    if (isLossless) 35000 else 350,
                    1
                )
            } finally {
                jni.closeEncoder()
            }
            return renderedPreview
        } finally {
            FrameCache.release(cacheDir)
        }
    }

    fun verifyFooter(raf: RandomAccessFile) {
        val fileLength = raf.length()
        // Fails unless the file is at least as long as the footer and ends with exactly its bytes.
        require(fileLength >= FOOTER.size) { "res.bin too short to contain TOPSTEPE footer, length:$fileLength" }
        val footer = ByteArray(FOOTER.size)
        raf.seek(fileLength - FOOTER.size)
        raf.readFully(footer)
        require(footer.contentEquals(FOOTER)) { "res.bin footer must be TOPSTEPE, actual:${String(footer, Charsets.US_ASCII)}" }
    }

    private fun resolveTemplateType(localUri: DialInputUris, danmu: Boolean): RenderMode = when {
        // Priority: a DanMu request wins, then an MP4 as the first URI, then more than one URI;
        // anything else is BASE.
        danmu -> DANMU
        UriUtil.isVideoMP4(context, localUri.uris.first()) -> VIDEO
        localUri.uris.size > 1 -> MULT
        else -> BASE
    }

    /**
     * Bytes one written image occupies: the payload alone on 579X, or the payload plus the 24-byte
     * header on W30.
     */
    fun paddedFrameSize(platform: DevicePlatform, payloadSize: Int): Int = when (platform) {
        DevicePlatform.LVGL_579X -> payloadSize
        DevicePlatform.LVGL_W30 -> payloadSize + W30_HEADER_SIZE
        else -> throw IllegalArgumentException("unknown platform:$platform")
    }

    fun verifyDanMuPlan(generated: JSONObject, plan: DanMuPlan) {
        // Maps each widget name to its expected source slot; a repeated name keeps the last value.
        val requiredResources = linkedMapOf<String, Int>()
        plan.occurrences.forEach { requiredResources[it.widgetName] = it.imageIndex }
        plan.animations.forEach { requiredResources[it.widgetName] = it.sourceIndex }
        val children = generated.getJSONArray("Children")
        for ((resourceName, resourceId) in requiredResources) {
            fun JSONArray.elements(): List<JSONObject> = buildList {
                for (i in 0 until length()) optJSONObject(i)?.let(::add)
            }
            // Each name must match exactly one top-level child, and that child's Source.Value must
            // equal the planned slot.
            val matches = children.elements().filter { it.optString("Name") == resourceName }
            val widget = matches.singleOrNull()
                ?: throw IllegalArgumentException("generated screen requires widget $resourceName")
            require(widget.getJSONObject("Source").getInt("Value") == resourceId) {
                "$resourceName source does not match DanMu plan"
            }
        }
    }
}
