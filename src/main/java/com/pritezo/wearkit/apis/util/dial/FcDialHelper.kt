/*
 * Builds custom watch-face binaries for the 579X platform from one or more background images, an
 * MP4 video, or scrolling DanMu items, and saves the packed dial together with a JPEG preview.
 * createCustom runs buildCustomOutput on the RxJava IO scheduler. That method checks the platform,
 * mode and device features, decodes and crops bitmaps to the screen shape, fills an FcDialPack
 * with the preview and a mode-specific payload, and passes the wrapped bytes to saveOutput. Dial
 * ids come either from a caller-supplied number or from a platform base id plus the LCD code times
 * a stride, and lcdFromShape maps screen sizes to those codes. Bitmaps and temporary video files
 * are released in a finally block after every build, whether it succeeds or fails.
 */
package com.pritezo.wearkit.apis.util.dial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.apis.ability.dial.DanMuCoord
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.exception.WKException
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.dial.BaseDialStyleResources
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.model.file.WKResources
import com.pritezo.wearkit.apis.util.dial.bin.FcDialBin
import com.pritezo.wearkit.apis.util.dial.bin.FcDialHeader
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.utils.GifFrameDecoder
import com.pritezo.wearkit.base.utils.ImageUtil
import com.pritezo.wearkit.base.utils.UriUtil
import com.pritezo.wearkit.base.utils.requireGifMemoryBudget
import com.pritezo.wearkit.base.utils.video.FFmpegAviConverter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Holds only constants and pure helpers, so every build keeps its own bitmaps and sessions in
 * local variables.
 */
internal object FcDialHelper {

    /**
     * Chosen once per build by detectMode; it then selects both where the preview comes from and
     * which payload is added to the pack.
     */
    internal enum class CustomMode {
        BASE,
        MULT,
        VIDEO,
        DANMU
    }

    /**
     * Keeps every conversion parameter so that the video can be encoded again later under a byte
     * limit. encodeWidth and encodeHeight are var because convertWithSizeLimit may shrink them,
     * and packedSize reads the updated values.
     */
    internal data class VideoSession(
        val inputPath: String,
        val deleteInput: Boolean,
        val aviFile: File,
        val coverFile: File,
        val videoRect: Rect?,
        val offsetMillis: Long,
        val durationMillis: Long,
        val cornerRadius: Int,
        val circle: Boolean,
        var encodeWidth: Int,
        var encodeHeight: Int,
    )

    /**
     * x and y are pixel positions already resolved through DanMuCoord. animFrames holds
     * full-screen bitmaps from decodeAnimFrames and is empty when there is no animation or its
     * frame count was rejected.
     */
    internal data class DanMuPreparedItem(
        val bitmap: Bitmap,
        val x: Int,
        val y: Int,
        val walkSpeed: Float,
        val ltr: Boolean,
        val animFrames: List<Bitmap> = emptyList(),
    )

    /**
     * Once prepareDanMu returns, the caller owns every bitmap in this session and must recycle it.
     */
    internal data class DanMuSession(
        val background: Bitmap,
        val items: List<DanMuPreparedItem>,
    )

    /**
     * Reads the whole file into memory before parsing.
     */
    fun parseDialId(file: File): Int {
        return FcDialBin.parseDialId(file.readBytes())
    }

    /**
     * Writes the dial bytes and a quality-100 JPEG preview, then returns both files along with
     * name, which the caller fills with the dial id as a string.
     */
    private fun saveOutput(
        workDir: File,
        input: WKDialStyleAbility.CreateInput,
        dialBin: ByteArray,
        name: String,
        preview: Bitmap,
    ): WKDialStyleAbility.CreateOutput {
        val timestamp = System.currentTimeMillis()
        val defaultBin = File(workDir, "$timestamp.bin")
        // A caller-supplied path has its extension changed to .bin. Without one, the dial is
        // written to workDir under a timestamp name, and the preview falls back to the same
        // timestamp with .jpg.
        val outputDialFile = FileUtil.changeExtension(input.outputDialFile, ".bin") ?: defaultBin
        writeAtomically(outputDialFile, dialBin)

        val defaultPreview = File(workDir, "$timestamp.jpg")
        val outputPreviewFile = input.outputPreviewFile ?: defaultPreview
        outputPreviewFile.parentFile?.mkdirs()
        // check throws IllegalStateException when compress returns false, so the caller gets no
        // output pointing at a bad preview.
        BufferedOutputStream(FileOutputStream(outputPreviewFile)).use { stream ->
            check(preview.compress(Bitmap.CompressFormat.JPEG, 100, stream)) { "Write preview failed" }
        }

        return WKDialStyleAbility.CreateOutput(outputDialFile, outputPreviewFile, name)
    }

    /**
     * Writes to a temp file in the target's own directory and then renames it, so readers never
     * see a half-written dial at the output path. absoluteFile makes sure a bare relative name
     * still has a parent directory.
     */
    private fun writeAtomically(output: File, bytes: ByteArray) {
        val parent = output.absoluteFile.parentFile
        parent?.mkdirs()
        val temp = File.createTempFile("${output.name}.", ".tmp", parent)
        try {
            temp.writeBytes(bytes)
            // If the rename fails, for example because the target already exists on some file
            // systems, the bytes are copied over the target instead.
            if (!temp.renameTo(output)) {
                temp.copyTo(output, overwrite = true)
            }
        } finally {
            // After a successful rename the temp path no longer exists and this delete does
            // nothing; after a copy or an exception it removes the leftover temp file.
            temp.delete()
        }
    }

    /**
     * Resolves the video URI to a file path, sets the encode size, offset and duration, and
     * converts the video to AVI plus a cover image. If conversion fails, it deletes the AVI, the
     * cover and any copied input, then rethrows.
     */
    private fun convertVideo(
        context: Context,
        aviFile: File,
        coverFile: File,
        item: WKDialStyleAbility.CreateInputCompat,
        shape: WKShape,
        videoMaxDurationMillis: Long,
        outputRotate: Int,
    ): VideoSession {
        val source = requireNotNull(item.backgroundUri) { "backgroundUri is null" }
        // The resolved path may point to a copy of the URI content; its copy flag becomes
        // deleteInput so that the copy is removed later.
        val filePath = UriUtil.getFilePath(context, source)
            ?: throw IOException("Cannot resolve video path: $source")
        val sourcePath = filePath.path
            ?: throw IOException("Cannot resolve video path: $source")
        val encodeSize = FcAviConverter.computeEncodeSize(shape.width, shape.height)
        // Negative or zero offsets start at 0. The duration is kept only within 1..max, so with a
        // max of 30000 a request of 12000 stays 12000 while 0 or 45000 becomes 30000.
        val offset = item.videoOffsetMillis.takeIf { it > 0L } ?: 0L
        val duration = if (item.videoDurationMillis in 1..videoMaxDurationMillis) {
            item.videoDurationMillis
        } else {
            videoMaxDurationMillis
        }
        // A circular screen gets cornerRadius 0 and circle = true, so the converter masks with the
        // circle rather than rounded corners.
        val session = VideoSession(
            inputPath = sourcePath,
            deleteInput = filePath.copy,
            aviFile = aviFile,
            coverFile = coverFile,
            videoRect = item.videoRect,
            offsetMillis = offset,
            durationMillis = duration,
            cornerRadius = if (shape.isShapeCircle) 0 else shape.corners,
            circle = shape.isShapeCircle,
            encodeWidth = encodeSize.first,
            encodeHeight = encodeSize.second,
        )
        // The session is returned only after a successful conversion, so callers never see a
        // session without its AVI and cover files.
        try {
            FFmpegAviConverter.convertMp4ToAvi(
                session.inputPath,
                aviFile,
                session.encodeWidth,
                session.encodeHeight,
                session.videoRect,
                session.offsetMillis,
                session.durationMillis,
                5,
                0,
                session.cornerRadius,
                session.circle,
                coverFile,
                outputRotate,
            )
            return session
        } catch (t: Throwable) {
            if (session.deleteInput) File(sourcePath).delete()
            session.aviFile.delete()
            coverFile.delete()
            throw t
        }
    }

    /**
     * A DanMu config wins over everything else, even if the first background is a video. Otherwise
     * an MP4 first background selects VIDEO, and only then does the input count decide between
     * MULT and BASE.
     */
    private fun detectMode(
        context: Context,
        input: WKDialStyleAbility.CreateInput,
        inputs: List<WKDialStyleAbility.CreateInputCompat>,
    ): CustomMode {
        if (input.danMuConfig != null) return CustomMode.DANMU
        // Runs only for non-DanMu input, and requires the first entry to have a background.
        val background = requireNotNull(inputs.firstOrNull()?.backgroundUri) { "backgroundUri is null" }
        return when {
            UriUtil.isVideoMP4(context, background) -> CustomMode.VIDEO
            inputs.size > 1 -> CustomMode.MULT
            else -> CustomMode.BASE
        }
    }

    /** Feature flags: 1 = multiple backgrounds, 2 = DanMu, 4 = video. */
    private fun checkModeFeature(mode: CustomMode, features: Int) {
        // BASE needs no flag, so a device whose customDialFeatures is 0 accepts only BASE dials.
        when (mode) {
            CustomMode.BASE -> Unit
            CustomMode.MULT -> if (!FlagUtil.isFlagEnabled(features, 1)) {
                throw WKUnsupportedException("Device does not support multiple background dial")
            }

            CustomMode.DANMU -> if (!FlagUtil.isFlagEnabled(features, 2)) {
                throw WKUnsupportedException("Device does not support DanMu dial")
            }

            CustomMode.VIDEO -> if (!FlagUtil.isFlagEnabled(features, 4)) {
                throw WKUnsupportedException("Device does not support video dial")
            }
        }
    }

    /**
     * Builds an opaque, shape-cropped background and decodes each DanMu image and its optional
     * animation. Every bitmap it creates is tracked in owned, so a failure part-way recycles
     * everything made so far.
     */
    private fun prepareDanMu(
        context: Context,
        config: WKDialStyleAbility.DanMuConfig,
        shape: WKShape,
    ): DanMuSession {
        require(config.items.isNotEmpty()) { "DanMu items must not be empty" }
        // owned is passed down to decodeAnimFrames so that frames added there are also recycled on
        // failure.
        val owned = ArrayList<Bitmap>()
        try {
            val filled = Bitmap.createBitmap(shape.width, shape.height, Bitmap.Config.ARGB_8888)
                .also {
                    // ORing in 0xFF000000 forces full alpha, so 0x00336699 is drawn as 0xFF336699.
                    it.eraseColor(config.backgroundColor or 0xFF000000.toInt())
                    owned += it
                }
            // Cropping may return the same bitmap or a new one. Only when it is new is the
            // uncropped fill recycled and removed from owned, so it is not recycled twice.
            val background = cropBitmapToShape(filled, shape).also { cropped ->
                if (cropped !== filled) {
                    owned += cropped
                    filled.recycle()
                    owned.remove(filled)
                }
            }
            val items = config.items.map { item ->
                val image = ImageUtil.decodeBitmapFromUri(context, item.imageUri)
                    ?.also { owned += it }
                    ?: throw IOException("decode DanMu image fail")
                // A null animUri yields an empty frame list through orEmpty.
                val animFrames = item.animUri?.let {
                    decodeAnimFrames(context, it, item.animX, item.animY, shape, owned)
                }.orEmpty()
                DanMuPreparedItem(
                    bitmap = image,
                    x = DanMuCoord.resolveX(item.imageX, shape.width, image.width),
                    y = DanMuCoord.resolveY(item.imageY, shape.height, image.height),
                    walkSpeed = item.walkSpeed,
                    ltr = item.ltr,
                    animFrames = animFrames,
                )
            }
            // On success owned is simply dropped; buildCustomOutput takes over the session's
            // bitmaps through cachedBitmaps.
            return DanMuSession(background, items)
        } catch (t: Throwable) {
            // Some entries may already be recycled, so each one is checked before recycling.
            owned.forEach { if (!it.isRecycled) it.recycle() }
            throw t
        }
    }

    /** Draws every DanMu image at its position on top of the background. */
    private fun composeDanMuPreview(background: Bitmap, items: List<DanMuPreparedItem>): Bitmap {
        // Returns a new bitmap that the caller must recycle; the background and item bitmaps are
        // left as they are.
        val result = Bitmap.createBitmap(background.width, background.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(background, 0f, 0f, null)
        items.forEach { canvas.drawBitmap(it.bitmap, it.x.toFloat(), it.y.toFloat(), null) }
        return result
    }

    /**
     * Decodes the GIF frames and places each one on a full-screen bitmap. Animations with fewer
     * than 3 or more than 0xFF frames are ignored.
     */
    private fun decodeAnimFrames(
        context: Context,
        uri: Uri,
        animX: Int,
        animY: Int,
        shape: WKShape,
        owned: MutableCollection<Bitmap>,
    ): List<Bitmap> {
        // Out-of-range frame counts are recycled here immediately, because they are never added to
        // owned.
        val frames = GifFrameDecoder(context).decode(uri).frames
        // For example, a 2-frame or a 300-frame GIF yields an empty list and a warning, while 3 to
        // 255 frames are kept.
        if (frames.size !in 3..0xFF) {
            Timber.w("DanMu anim ignored: frame count ${frames.size} not in 3..0xFF")
            frames.forEach { if (!it.isRecycled) it.recycle() }
            return emptyList()
        }
        owned.addAll(frames)
        // This runs after the frames are added to owned, so if the budget check throws,
        // prepareDanMu's catch still recycles them.
        requireGifMemoryBudget(frames.size, shape.width, shape.height)
        val imageWidth = frames.first().width
        val imageHeight = frames.first().height
        // The position is computed once from the first frame's size and then applied to every
        // frame.
        val x = DanMuCoord.resolveX(animX, shape.width, imageWidth)
        val y = DanMuCoord.resolveY(animY, shape.height, imageHeight)
        // A frame that had to be copied onto a new screen-sized bitmap is replaced in owned by the
        // copy and recycled at once, so only the placed bitmaps stay alive.
        return frames.map { frame ->
            placeOnScreen(frame, shape.width, shape.height, x, y).also { placed ->
                if (placed !== frame) {
                    owned += placed
                    owned.remove(frame)
                    if (!frame.isRecycled) frame.recycle()
                }
            }
        }
    }

    /**
     * Returns the source unchanged only when it already covers the whole screen at the origin.
     * Otherwise it draws the source onto a new transparent full-screen bitmap at x, y, and the
     * caller must handle recycling the source.
     */
    private fun placeOnScreen(source: Bitmap, screenWidth: Int, screenHeight: Int, x: Int, y: Int): Bitmap {
        if (source.width == screenWidth && source.height == screenHeight && x == 0 && y == 0) return source
        return Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawBitmap(source, x.toFloat(), y.toFloat(), null)
        }
    }

    /**
     * Checks run in this order: 579X platform, mode, feature flags, component devices, and then
     * BASE with a real template. Any device or template that this packer cannot handle leads to
     * CustomLegacyException or WKUnsupportedException before any file or bitmap work starts.
     */
    private fun buildCustomOutput(
        context: Context,
        info: DeviceInfo,
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
    ): WKDialStyleAbility.CreateOutput {
        if (!is579x(info.platform)) throw CustomLegacyException()
        // With no inputs list, or an empty one, the CreateInput itself serves as the single entry.
        val inputs = input.inputs?.takeIf { it.isNotEmpty() } ?: listOf(input)
        val mode = detectMode(context, input, inputs)
        checkModeFeature(mode, info.customDialFeatures)
        // Any device with components is rejected. BASE is reported as legacy while the other modes
        // are reported as unsupported.
        if (info.hasComponent) {
            if (mode == CustomMode.BASE) throw CustomLegacyException() else throw WKUnsupportedException()
        }
        // BASE goes ahead only when there are no templates or the chosen template is the
        // no-resource placeholder from requestCloudDialStyleResources.
        if (mode == CustomMode.BASE && constraint.templates.isNotEmpty() &&
            constraint.getTemplate(inputs.firstOrNull()?.styleIndex ?: 0).uri.toString() != noResourceUri) {
            throw CustomLegacyException()
        }

        // Prefers the first external cache directory and falls back to the app's internal cache.
        val externalCache = ContextCompat.getExternalCacheDirs(context).firstOrNull()
        val workDir = FileUtil.getDir(externalCache ?: context.cacheDir, "fc_template") ?: throw IOException()
        // An identity-based set holds each bitmap once even when it is added more than once, for
        // example previewBitmap reused as the first MULT background, so the finally block recycles
        // it only once.
        val cachedBitmaps = Collections.newSetFromMap(IdentityHashMap<Bitmap, Boolean>())
        var videoSession: VideoSession? = null
        var danMuSession: DanMuSession? = null
        val base = inputs.firstOrNull()
        try {
            // The preview base is the cropped first background for image modes, the cropped video
            // cover for VIDEO, and the composed background with all items for DANMU.
            val previewBitmap = when (mode) {
                CustomMode.BASE, CustomMode.MULT -> {
                    val uri = requireNotNull(base?.backgroundUri) { "backgroundUri is null" }
                    ImageUtil.decodeBitmapFromUri(context, uri)
                        ?.let { cropBitmapToShape(it, info.shape) }
                        ?.also { cachedBitmaps += it }
                        ?: throw IOException("decode image fail")
                }
                CustomMode.VIDEO -> {
                    // videoSession is assigned before the cover is decoded, so the finally block
                    // deletes the AVI, the cover and any copied input even if decoding fails.
                    videoSession = convertVideo(context, File(workDir, "0.avi"), File(workDir, "cover.jpg"),
                        requireNotNull(base) { "backgroundUri is null" }, info.shape, info.videoMaxDurationMillis, info.rotate)
                    BitmapFactory.decodeFile(videoSession.coverFile.absolutePath)
                        ?.let { cropBitmapToShape(it, info.shape) }
                        ?.also { cachedBitmaps += it }
                        ?: throw IOException("decode video cover fail")
                }
                CustomMode.DANMU -> {
                    danMuSession = prepareDanMu(context, requireNotNull(input.danMuConfig), info.shape)
                    danMuSession.background.also { cachedBitmaps += it }
                    danMuSession.items.forEach { item ->
                        cachedBitmaps += item.bitmap
                        cachedBitmaps += item.animFrames
                    }
                    composeDanMuPreview(danMuSession.background, danMuSession.items).also { cachedBitmaps += it }
                }
            }
            // Overlay the selected style image on the preview.
            val preview = constraint.styles.getOrNull(base?.styleIndex ?: 0)?.let { style ->
                ImageUtil.decodeBitmapFromUri(context, style.image)?.let { overlay ->
                    val pos = constraint.allowPositions?.getOrNull(base?.positionIndex ?: 0)
                    // The style overlay is applied only if a style exists at styleIndex and its
                    // image decodes. Otherwise the plain previewBitmap is used as the preview. A
                    // missing position entry places the overlay at 0, 0.
                    ImageUtil.createPreview(previewBitmap, overlay, pos?.xAxis?.toFloat() ?: 0f, pos?.yAxis?.toFloat() ?: 0f,
                        style.width, style.height, base?.colorTint).also { cachedBitmaps += it }
                }
            } ?: previewBitmap

            // The header is built before any payload is added, and the pack's preview is stored at
            // two thirds of the screen size.
            val id = resolveDialId(input.customDialId, info)
            val pack = FcDialPack(buildHeader(info, id))
            val size = generatePreviewSize(info.shape)
            pack.addPreview(preview, size.x, size.y)
            when (mode) {
                CustomMode.BASE -> pack.addBackground(previewBitmap)
                CustomMode.MULT -> {
                    if (inputs.size > 10) {
                        Timber.w("multiple dial keeps the first 10 of ${inputs.size} backgrounds")
                    }
                    // Index 0 reuses the already decoded previewBitmap. For example, 12 inputs
                    // keep backgrounds 0 to 9, decoding only indices 1 to 9 again.
                    val backgrounds = MutableList(inputs.size.coerceAtMost(10)) { index ->
                        if (index == 0) previewBitmap else {
                            val uri = requireNotNull(inputs[index].backgroundUri) { "backgroundUri is null" }
                            ImageUtil.decodeBitmapFromUri(context, uri)
                                ?.let { cropBitmapToShape(it, info.shape) }
                                ?.also { cachedBitmaps += it }
                                ?: throw IOException("decode image fail")
                        }
                    }
                    pack.addMult(backgrounds, input.multiplePlayIntervalMillis)
                }
                CustomMode.VIDEO -> {
                    val session = requireNotNull(videoSession)
                    // When the device reports a byte limit, the AVI must fit into the space left
                    // after the header and preview. With no limit, the first encoding is packed as
                    // is.
                    info.dialMaxBytes?.let { maxDialBytes ->
                        val available = pack.remainingAlignedPayloadBytes(maxDialBytes)
                        if (available <= 0L) {
                            throw WKFileTransferException(2,
                                "preview already exceeds dial limit $maxDialBytes bytes")
                        }
                        // An empty AVI or one larger than the available space is re-encoded under
                        // that limit, and the encode size it returns replaces the session's
                        // values.
                        if (session.aviFile.length() !in 1..available) {
                            FcAviConverter.convertWithSizeLimit(session.inputPath, session.aviFile, session.encodeWidth, session.encodeHeight,
                                session.videoRect, session.offsetMillis, session.durationMillis, available, session.cornerRadius, session.circle, info.rotate)
                                .let { size -> session.encodeWidth = size.first; session.encodeHeight = size.second }
                        }
                    }
                    val videoSize = FcAviConverter.packedSize(session.encodeWidth, session.encodeHeight, info.rotate)
                    // The AVI is read fully into memory and deleted right away; the finally
                    // block's delete then has nothing left to remove.
                    val avi = session.aviFile.readBytes()
                    session.aviFile.delete()
                    pack.addVideo(avi, videoSize.first, videoSize.second)
                }
                CustomMode.DANMU -> {
                    val session = requireNotNull(danMuSession)
                    // Only each item's y position, speed, direction and frames go into the pack; x
                    // is used only when composing the preview.
                    pack.addBackground(session.background)
                    session.items.forEach { item ->
                        pack.addDanMu(item.bitmap, item.y, item.walkSpeed, item.ltr, item.animFrames)
                    }
                }
            }
            val final = pack.result()
            // The saved file holds otaWrap() of the packed result, and the output name is the dial
            // id from the header.
            return saveOutput(workDir, input, final.otaWrap(), final.header.dialId.toString(), preview)
        } finally {
            // This runs on both success and failure: it recycles every tracked bitmap and removes
            // the video work files and any copied input.
            cachedBitmaps.forEach { if (!it.isRecycled) it.recycle() }
            videoSession?.let { session ->
                session.aviFile.delete(); session.coverFile.delete()
                if (session.deleteInput) File(session.inputPath).delete()
            }
        }
    }

    /** Valid custom dial ids are 1..0xFFFFFF; anything else falls back to the computed id. */
    fun resolveCustomDialNum(customDialId: String?): Int? {
        // Null or empty means no custom id was given, so the computed id is used with no warning.
        if (customDialId.isNullOrEmpty()) return null
        // Only plain decimal strings are accepted, so "0x10" or "abc" return null.
        val value = customDialId.toIntOrNull()
        if (value == null) {
            Timber.w("customDialId is ignored: must be a decimal integer, actual=$customDialId")
            return null
        }
        // 0, negatives and 16777216 fall outside the range and are ignored, while "123" returns
        // 123.
        if (value !in 1..16777215) {
            Timber.w("customDialId is ignored: must be in 1..16777215, actual=$value")
            return null
        }
        return value
    }

    /**
     * A valid custom number always takes priority over the id computed from the LCD code and
     * platform.
     */
    private fun resolveDialId(customDialId: String?, info: DeviceInfo): Int =
        resolveCustomDialNum(customDialId) ?: computeDialId(info.lcd, info.platform)

    /**
     * Circular screens are encoded as shape 2 and everything else as 1; corner is always written
     * as 0, whatever the shape's corners value.
     */
    private fun buildHeader(info: DeviceInfo, dialId: Int): FcDialHeader = FcDialHeader(
        dialId = dialId,
        platform = info.platform.value,
        lcd = info.lcd,
        width = info.shape.width,
        height = info.shape.height,
        shape = if (info.shape.isShapeCircle) 2 else 1,
        corner = 0,
        rotate = info.rotate,
    )

    /**
     * Snapshot of the connected device used for one build. dialMaxBytes null skips the video size
     * limit, and customDialFeatures is a bit set read by checkModeFeature.
     */
    data class DeviceInfo(
        val platform: DialPlatform,
        val hasComponent: Boolean,
        val lcd: Int,
        val shape: WKShape,
        val toolVersion: String,
        val rotate: Int,
        val customDialFeatures: Int = 0,
        val videoMaxDurationMillis: Long,
        val dialMaxBytes: Long? = null,
    )

    /**
     * Custom dials are built only for GUI_579X; every other platform is rejected in
     * buildCustomOutput.
     */
    private fun is579x(platform: DialPlatform) = platform == DialPlatform.GUI_579X

    fun createCustom(
        context: Context,
        info: DeviceInfo,
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
    ): Single<WKDialStyleAbility.CreateOutput> {
        // The build is deferred until subscription and runs on the IO scheduler. Any exception,
        // including the unsupported-mode ones, reaches the subscriber through onError.
        return Single.fromCallable {
            createCustomTask(info, context, constraint, input)
        }.subscribeOn(Schedulers.io())
    }

    private fun createCustomTask(
        info: DeviceInfo,
        context: Context,
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
    ): WKDialStyleAbility.CreateOutput {
        Timber.i("createCustom info:$info")
        return buildCustomOutput(context, info, constraint, input)
    }

    /**
     * Uses the shape's size, circle flag and corner radius, and may return either the same bitmap
     * or a new one.
     */
    fun cropBitmapToShape(bitmap: Bitmap, shape: WKShape): Bitmap {
        return ImageUtil.cropBitmapToShape(bitmap, shape.width, shape.height, shape.isShapeCircle, shape.corners)
    }

    /**
     * Integer maths rounds down, so a 454x454 screen gives a 302x302 preview.
     */
    fun generatePreviewSize(shape: WKShape): Point {
        return Point(shape.width * 2 / 3, shape.height * 2 / 3)
    }

    /**
     * Signals input that this packer does not build, such as a non-579X platform, a component
     * device, or a BASE dial with a real template.
     */
    class CustomLegacyException : WKException()

    /** GUI / platform classification. */
    enum class DialPlatform(val value: Int) {
        GUI_NONE(-1),
        GUI(0),
        GUI_8773(2),
        GUI_568X(3),
        GUI_579X(4);

        companion object {
            /**
             * Unknown raw values throw IllegalArgumentException rather than mapping to GUI_NONE.
             */
            fun fromValue(value: Int): DialPlatform {
                return values().firstOrNull { it.value == value }
                    ?: throw IllegalArgumentException("Unknown dial platform: $value")
            }
        }

        /**
         * True for every platform except GUI_NONE.
         */
        fun isGUI(): Boolean = this != GUI_NONE
    }

    /** Maps a screen size and shape to the device LCD code, or null for an unknown size. */
    fun lcdFromShape(shape: WKShape): Int? {
        // Only exact width and height pairs match, and orientation matters: 280x240 gives 9 while
        // 240x280 gives 7.
        val w = shape.width
        val h = shape.height
        // Circular and non-circular screens use separate tables, so 360x360 gives 3 when circular
        // and 37 otherwise.
        return if (shape.isShapeCircle) {
            when {
                w == 240 && h == 240 -> 1
                w == 360 && h == 360 -> 3
                w == 454 && h == 454 -> 14
                w == 466 && h == 466 -> 22
                w == 416 && h == 416 -> 25
                w == 340 && h == 340 -> 27
                w == 390 && h == 390 -> 29
                w == 480 && h == 480 -> 35
                else -> null
            }
        } else {
            when {
                w == 240 && h == 240 -> 0
                w == 320 && h == 320 -> 2
                w == 320 && h == 385 -> 4
                w == 320 && h == 360 -> 5
                w == 240 && h == 284 -> 6
                w == 240 && h == 280 -> 7
                w == 348 && h == 442 -> 8
                w == 280 && h == 240 -> 9
                w == 200 && h == 320 -> 10
                w == 368 && h == 448 -> 11
                w == 320 && h == 390 -> 12
                w == 172 && h == 320 -> 13
                w == 128 && h == 220 -> 15
                w == 160 && h == 80 -> 16
                w == 128 && h == 128 -> 17
                w == 167 && h == 320 -> 18
                w == 80 && h == 160 -> 19
                w == 320 && h == 380 -> 20
                w == 240 && h == 286 -> 21
                w == 240 && h == 296 -> 23
                w == 410 && h == 502 -> 24
                w == 240 && h == 288 -> 26
                w == 228 && h == 460 -> 28
                w == 390 && h == 450 -> 30
                w == 286 && h == 240 -> 31
                w == 192 && h == 490 -> 32
                w == 320 && h == 172 -> 33
                w == 385 && h == 320 -> 34
                w == 194 && h == 368 -> 36
                w == 360 && h == 360 -> 37
                w == 296 && h == 240 -> 38
                w == 240 && h == 320 -> 39
                w == 184 && h == 276 -> 40
                w == 160 && h == 86 -> 41
                w == 402 && h == 402 -> 42
                w == 128 && h == 160 -> 43
                w == 160 && h == 128 -> 44
                w == 212 && h == 520 -> 45
                w == 410 && h == 480 -> 46
                w == 336 && h == 336 -> 47
                w == 410 && h == 494 -> 48
                else -> null
            }
        }
    }

    /**
     * There are 49 LCD codes, 0 through 48, matching the largest code in lcdFromShape. Each code
     * owns a block of lcdStride ids above the platform's base.
     */
    private const val lcdCount = 49
    private const val lcdStride = 2000

    /**
     * Base ids for computed dial ids; only the 579X and 568X platforms have one.
     */
    private const val clock579x = 1_500_000L

    private const val clock568x = 1_000_000L

    /**
     * URI of the placeholder template; buildCustomOutput compares against it to allow BASE mode.
     */
    private const val noResourceUri = "wearkit://dial/no-resource"

    /**
     * For example, GUI_579X with LCD code 14 gives 1500000 + 14 * 2000 = 1528000. A platform
     * without a base throws IllegalStateException through error.
     */
    private fun computeDialId(lcd: Int, platform: DialPlatform): Int {
        val clock = clockForPlatform(platform)
            ?: error("Unsupported dial platform: $platform")
        return (clock + lcd * lcdStride).toInt()
    }

    /**
     * Platforms mapped to null have no base id: computeDialId fails for them and
     * isReservedCustomDialId reports false.
     */
    private fun clockForPlatform(platform: DialPlatform): Long? = when (platform) {
        DialPlatform.GUI_579X -> clock579x
        DialPlatform.GUI_568X -> clock568x
        DialPlatform.GUI_8773 -> null
        DialPlatform.GUI_NONE -> null
        DialPlatform.GUI -> null
    }

    /** Each platform reserves one dial id per LCD code, starting at its base id. */
    fun isReservedCustomDialId(id: Long, platform: DialPlatform): Boolean {
        // For GUI_579X the reserved range is 1500000 up to but not including 1500000 + 49 * 2000 =
        // 1598000.
        val start = clockForPlatform(platform) ?: return false
        return id in start until (start + lcdCount * lcdStride)
    }

    fun requestCloudDialStyleResources(
        context: Context,
        info: DeviceInfo,
        styleImageResolver: (String) -> Int? = { null }
    ): Single<WKDialStyleResources> {
        // Only one failure is turned into a successful result: a 404 on a 579X device without
        // components. Every other error is passed on unchanged.
        return FcDialCloudResources
            .request(context, info, styleImageResolver)
            .onErrorResumeNext { e ->
                if (e is WKHttpException
                    && e.responseCode == 404
                    && info.hasComponent.not()
                    && is579x(info.platform)
                ) {
                    // No cloud resources: fall back to the built-in no-resource template
                    val template = WKResources(Uri.parse(noResourceUri))
                    // The single template uses the no-resource URI, which lets a later BASE build
                    // pass the template check in buildCustomOutput.
                    Single.just(
                        BaseDialStyleResources(
                            emptyList(),
                            listOf(template),
                            0,
                            0,
                            0,
                            0
                        )
                    )
                } else {
                    // Rethrows the original error so that subscribers see the real HTTP or network
                    // failure.
                    Single.error(e)
                }
            }
    }
}
