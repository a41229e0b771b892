/*
 * Builds and installs custom watch dials through the FitCloud SDK. It reports dial capabilities
 * from the connector's config, fetches cloud style resources and constraints, creates dial files
 * and pushes them to the watch. createCustom first gathers device dial data through
 * dialAbility.fetchPushInfo, then localizes the input, then asks FcDialHelper to build the dial.
 * Only a CustomLegacyException sends it down the local path in buildCustomDial. That path
 * downloads remote URIs, copies the template, composes the bitmaps, sets GUIWriter's static shape
 * fields, runs DialWriter and saves a JPEG preview. installCustom pushes the file through
 * dialAbility and reads the dial id back from the file once progress reaches 100.
 */
package com.pritezo.wearkit.fitcloud.ability.dial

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
import com.pritezo.fitcloud.sdk.R as CR
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialDrawer
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import com.pritezo.fitcloud.sdk.v2.utils.dial.GUIWriter
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.util.dial.DialCreateLocalize
import com.pritezo.wearkit.apis.util.dial.FcDialHelper
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.fitcloud.util.CloudResourcesHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import timber.log.Timber

/**
 * Keeps no mutable state of its own. Capability checks re-read rawSdk.connector.configFeature() on
 * every call, so their answers follow the currently connected device.
 */
internal class FcDialStyleAbility(
    private val rawSdk: FcSDK,
    private val deviceAbility: WKDeviceAbility,
    private val dialAbility: DialAbility
) : WKDialStyleAbility {

    private val compatImpl: WKDialStyleAbility.Compat = object : WKDialStyleAbility.Compat {

        override val isSupport: Boolean
            get() {
                val feature = rawSdk.connector.configFeature()
                val deviceInfo = feature.deviceInfo
                // Both DIAL_PUSH and DIAL_CUSTOM must be present; either one alone reports no
                // support.
                return deviceInfo.isSupportFeature(FcDeviceInfo.Feature.DIAL_PUSH) && deviceInfo.isSupportFeature(FcDeviceInfo.Feature.DIAL_CUSTOM)
            }

        override val isSupportVideoBackground: Boolean
            get() {
                // Tests flag value 4 of customDialFeatures; the multiple-background and DanMu
                // checks below test values 1 and 2 of the same field.
                return FlagUtil.isFlagEnabled(
                    rawSdk.connector.configFeature().customDialFeatures,
                    4
                )
            }

        // Fixed at 5 seconds, the same span as the 5000 ms of videoMaxDurationMillis.
        @Suppress("DEPRECATION")
        override val videoDuration: Int
            get() = 5

        override val videoMaxDurationMillis: Long
            get() = 5000

        override val isSupportMultipleBackground: Boolean
            get() = FlagUtil.isFlagEnabled(
                rawSdk.connector.configFeature().customDialFeatures,
                1
            )

        override val isSupportDanMuBackground: Boolean
            get() = FlagUtil.isFlagEnabled(rawSdk.connector.configFeature().customDialFeatures, 2)
    }

    override fun getCompat(): WKDialStyleAbility.Compat = compatImpl

    override fun requestCloudDialStyleResources(): Single<WKDialStyleResources> {
        // The migrate flag (updateDialApiVersion) asks the newer dial endpoint.
        if (FcSDK.DIAL_API_COMPAT_MIGRATE) {
            // The migrate path returns at once, without fetching push info first.
            return CloudResourcesHelper.fetchDialStyles(rawSdk, dialAbility, deviceAbility.deviceInfo)
        }
        // The legacy path needs push info first, so a failing fetchPushInfo fails the whole
        // request; resolveLegacyStyleImage maps style names to bundled drawables.
        return obtainDialCreateInfo().flatMap { deviceInfo ->
            FcDialHelper.requestCloudDialStyleResources(
                rawSdk.application,
                deviceInfo,
                FcDialStyleCompanion::resolveLegacyStyleImage,
            )
        }
    }

    override fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint> {
        val deviceInfo = deviceAbility.deviceInfo
        // The shape and other device data come from deviceAbility here, not from the SDK's raw
        // device info.
        return DialStyleBuilder.loadConstraint(rawSdk, deviceInfo, resources)
    }

    override fun createCustom(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput
    ): Single<WKDialStyleAbility.CreateOutput> {
        // Calls run in order: device info, then DialCreateLocalize.make, then
        // FcDialHelper.createCustom; both the helper and the fallback get the localized
        // result.constraint and result.input.
        return obtainDialCreateInfo().flatMap { deviceInfo ->
            DialCreateLocalize.make(rawSdk.application, constraint, input)
                .flatMap { result ->
                    FcDialHelper.createCustom(rawSdk.application, deviceInfo, result.constraint, result.input)
                        .onErrorResumeNext {
                            // Only CustomLegacyException switches to the local build; any other
                            // error passes on unchanged.
                            if (it is FcDialHelper.CustomLegacyException) {
                                buildCustomDial(result.constraint, result.input)
                            } else {
                                Single.error(it)
                            }
                        }
                }
        }
    }

    private fun buildCustomDial(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput
    ): Single<WKDialStyleAbility.CreateOutput> {
        // Runs before styleIndex, backgroundUri and positionIndex are read below.
        input.backwardCompat()
        // An out-of-range styleIndex gives a null style here, which only drops the overlay image,
        // but getTemplate on the next line can still throw into the catch.
        val style = constraint.styles.getOrNull(input.styleIndex)
        val uris = try {
            val template = constraint.getTemplate(input.styleIndex).uri
            val image = input.backgroundUri ?: throw IllegalArgumentException("backgroundUri is null")
            // Order matters: index 0 is the template, 1 the background and the optional 2 the
            // style image; the map below reads them by these positions.
            buildList<Uri>(3) {
                add(template)
                add(image)
                style?.image?.let { add(it) }
            }
        } catch (e: Exception) {
            // A missing template or background becomes a failed Single rather than an exception
            // thrown from this call.
            Timber.w(e)
            return Single.error(e)
        }

        val context = rawSdk.application

        // The current time in milliseconds serves only as a file-name prefix, keeping default
        // output files apart.
        val customId = System.currentTimeMillis()

        val externalCacheDir = context.externalCacheDir
        // If no dial directory can be had, the result is a failed Single with IOException.
        val storage = FileUtil.getDir(externalCacheDir, "dial") ?: return Single.error(IOException())

        val gui = rawSdk.connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GUI)
        // The custom dial number is used only on GUI devices; on others a requested id is logged
        // and dropped.
        val customDialNum = if (gui) {
            FcDialHelper.resolveCustomDialNum(input.customDialId)
        } else {
            if (!input.customDialId.isNullOrEmpty()) {
                Timber.w("customDialId is ignored: only FIT_CLOUD GUI dials support it")
            }
            null
        }

        return resolveUris(context, uris)
            .map { res ->
                val templateUri = res[0]
                val backgroundUri = res[1]
                // Holds more than two entries only when the style had an image.
                val imageUri = if (res.size > 2) res[2] else null

                // For styleIndex 2 the name is "2.bin"; without outputDialFile the file becomes
                // "<customId>.2.bin" in the dial directory.
                val name = "${input.styleIndex}.bin"
                val file = FileUtil.changeExtension(input.outputDialFile, name)
                    ?: File(storage, "$customId.$name")

                val inputStream = context.openInputStream2(templateUri) ?: throw IOException()
                // The template is copied byte for byte into the output file, and DialWriter later
                // writes into this same file.
                inputStream.use { FileOutputStream(file).use { outputStream -> inputStream.copyTo(outputStream) } }

                val shape = deviceAbility.deviceInfo.shape

                var background = context.openInputStream2(backgroundUri).use { stream ->
                    BitmapFactory.decodeStream(stream)
                } ?: throw IOException()
                // Scales to the exact shape size without keeping the aspect ratio, e.g. an 800x600
                // photo becomes 466x466 on a 466x466 shape.
                if (background.width != shape.width || background.height != shape.height) {
                    background = Bitmap.createScaledBitmap(background, shape.width, shape.height, true)
                }

                // An immutable copy, so the overlay composes onto a new bitmap and background
                // stays as-is for cropToShape.
                var bg = background.copy(background.config ?: Bitmap.Config.ARGB_8888, false)

                if (style != null && imageUri != null) {
                    val image = context.openInputStream2(imageUri).use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                    // Missing allowPositions or an index out of range puts the image at (0, 0).
                    val position = constraint.allowPositions?.getOrNull(input.positionIndex)
                    // A style image that fails to decode is skipped silently, while an undecodable
                    // background throws.
                    if (image != null) {
                        bg = overlayBitmap(
                            bg,
                            image,
                            (position?.xAxis ?: 0).toFloat(),
                            (position?.yAxis ?: 0).toFloat(),
                            style.width,
                            style.height,
                            null
                        )
                    }
                }

                // cropToShape recycles background, so background must not be touched after this
                // line; src is the masked image, bg the unmasked composition.
                val src = cropToShape(background, shape)
                // Index 0 gives LEFT, 1 TOP and 2 RIGHT; every other value, including 3 or -1,
                // gives BOTTOM.
                val sc = when (input.positionIndex) {
                    0 -> DialDrawer.Position.LEFT
                    1 -> DialDrawer.Position.TOP
                    2 -> DialDrawer.Position.RIGHT
                    else -> DialDrawer.Position.BOTTOM
                }

                // GUIWriter takes the shape through static fields, so these must be set before
                // DialWriter runs, and builds running at the same time share them.
                GUIWriter.shapeW = shape.width
                GUIWriter.shapeH = shape.height
                GUIWriter.shapeCorner = shape.corners
                GUIWriter.shapeIsCircle = (shape.shape == 1)

                val dialWriter = DialWriter(file, src, bg, sc, gui)
                if (customDialNum != null) {
                    dialWriter.setCustomDialNum(customDialNum)
                }
                dialWriter.execute()

                val previewFile = input.outputPreviewFile ?: File(storage, "$customId.jpg")
                // The preview is the composition before masking, not the cropped src.
                previewFile.saveJpeg(bg)

                // The dial id is read from the written file, not taken from the request; a
                // mismatch is only logged.
                val actualDialId = "${DialTemplateParser.readScreenCode(file)}"
                if (customDialNum != null && customDialNum.toInt() != actualDialId.toIntOrNull()) {
                    Timber.w("customDialId mismatch: requested=$customDialNum, actual=$actualDialId")
                }
                WKDialStyleAbility.CreateOutput(
                    dialFile = file,
                    previewFile = previewFile,
                    dialId = actualDialId
                )
            }
    }

    private fun resolveUris(context: Context, uris: List<Uri>): Single<List<Uri>> {
        // concatMapSingle keeps input order, which the index reads in buildCustomDial rely on, and
        // downloads run one after another.
        return Observable.fromIterable(uris)
            .concatMapSingle { uri ->
                val scheme = uri.scheme
                if (scheme.equals("http", true) || scheme.equals("https", true)) {
                    val cacheDir = context.externalCacheDir
                    // Each remote URI gets a new downloader writing into the external cache dir,
                    // with 30_000 passed as its timeout argument.
                    val downloader = FileDownloader.newInstance(cacheDir, 30_000)
                    downloader.download(uri.toString(), null, true)
                        .lastOrError()
                        .map { Uri.fromFile(it.result) }
                } else {
                    // Content, file and asset URIs pass through unchanged and are opened later by
                    // openInputStream2.
                    Single.just(uri)
                }
            }
            .toList()
    }

    override fun installCustom(file: File, spaceIndex: Int?): Observable<ProgressResult<WKDialStyleAbility.InstallOutput>> {
        return dialAbility.install("", file, spaceIndex)
            .map { progress ->
                if (progress < 100) {
                    ProgressResult(progress = progress)
                } else {
                    val currentDialId = "${DialTemplateParser.readScreenCode(file)}"
                    Timber.i("current dialId:$currentDialId")
                    val result = WKDialStyleAbility.InstallOutput(currentDialId)
                    ProgressResult(progress = 100, result = result)
                }
            }
    }

    /**
     * Obtain the basic device dial information
     */
    private fun obtainDialCreateInfo(): Single<FcDialHelper.DeviceInfo> {
        val deviceInfo = rawSdk.connector.configFeature().deviceInfo
        return dialAbility.fetchPushInfo().map { pushInfo ->
            FcDialHelper.DeviceInfo(
                platform = platformOf(deviceInfo),
                hasComponent = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.DIAL_COMPONENT),
                lcd = pushInfo.lcd,
                shape = deviceAbility.deviceInfo.shape,
                toolVersion = pushInfo.toolVersion,
                rotate = rawSdk.connector.configFeature().customDialRotate,
                customDialFeatures = rawSdk.connector.configFeature().customDialFeatures,
                videoMaxDurationMillis = compatImpl.videoMaxDurationMillis,
                dialMaxBytes = pushInfo.dialSpaces
                    ?.filter { it.dialType != 0 }
                    ?.maxOfOrNull { it.spaceSize * 1024L },
            )
        }
    }

    private companion object FcDialStyleCompanion {

        /**
         * Without the GUI feature the result is GUI_NONE whatever the IC type; with GUI, unlisted
         * IC types map to plain GUI.
         */
        fun platformOf(rawDeviceInfo: FcDeviceInfo): FcDialHelper.DialPlatform {
            if (!rawDeviceInfo.isSupportFeature(FcDeviceInfo.Feature.GUI)) {
                return FcDialHelper.DialPlatform.GUI_NONE
            }
            return when (rawDeviceInfo.icType) {
                FcDeviceInfo.IcType.IC_568X -> FcDialHelper.DialPlatform.GUI_568X
                FcDeviceInfo.IcType.IC_579X -> FcDialHelper.DialPlatform.GUI_579X
                FcDeviceInfo.IcType.IC_8773 -> FcDialHelper.DialPlatform.GUI_8773
                else -> FcDialHelper.DialPlatform.GUI
            }
        }

        /**
         * Matches names exactly and with case, and builds the map on each call; any other name
         * gives null.
         */
        fun resolveLegacyStyleImage(styleName: String): Int? {
            return mapOf(
                "White" to CR.drawable.fc_dial_custom_style_white,
                "Black" to CR.drawable.fc_dial_custom_style_black,
                "Yellow" to CR.drawable.fc_dial_custom_style_yellow,
                "Green" to CR.drawable.fc_dial_custom_style_green,
                "Gray" to CR.drawable.fc_dial_custom_style_gray,
            )[styleName]
        }
    }

    /**
     * Returns a new bitmap of bg's size and config with src scaled to width x height and drawn at
     * offset (w, h). The scaled copy is recycled, and bg is left alone. A non-null color would
     * tint src's opaque pixels through SRC_IN.
     */
    private fun overlayBitmap(
        bg: Bitmap,
        src: Bitmap,
        w: Float,
        h: Float,
        width: Int,
        height: Int,
        color: Int?
    ): Bitmap {
        val bgWidth = bg.width
        val bgHeight = bg.height
        val config = bg.config ?: Bitmap.Config.ARGB_8888
        val bitmap = Bitmap.createBitmap(bgWidth, bgHeight, config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        canvas.drawBitmap(bg, Matrix(), paint)
        val scaledBmp = Bitmap.createScaledBitmap(src, width, height, true)
        color?.let {
            paint.colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(scaledBmp, w, h, paint)
        scaledBmp.recycle()
        return bitmap
    }

    /**
     * Draws the mask shape into a layer, then draws the bitmap with SRC_IN so only pixels inside
     * the mask remain. The area outside keeps the black fill.
     */
    private fun cropToShape(bitmap: Bitmap, shape: WKShape): Bitmap {
        val result = Bitmap.createBitmap(shape.width, shape.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint()
        canvas.drawColor(Color.BLACK)
        val bounds = RectF(0f, 0f, shape.width.toFloat(), shape.height.toFloat())
        val layer = canvas.saveLayer(bounds, paint, Canvas.ALL_SAVE_FLAG)
        if (shape.shape == 1) {
            // Width sets both center and radius, e.g. 466 wide gives center (233, 233) and radius
            // 233.
            val radius = shape.width / 2f
            canvas.drawCircle(radius, radius, radius, paint)
        } else {
            // corners serves as both x and y radius; 0 gives a plain rectangle.
            canvas.drawRoundRect(bounds, shape.corners.toFloat(), shape.corners.toFloat(), paint)
        }
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Stretches each axis apart, e.g. 240x240 onto 466x466 scales by about 1.94 on both.
        if (bitmap.width != shape.width || bitmap.height != shape.height) {
            val matrix = Matrix()
            val scaleWidth = shape.width.toFloat() / bitmap.width
            val scaleHeight = shape.height.toFloat() / bitmap.height
            matrix.setScale(scaleWidth, scaleHeight)
            canvas.drawBitmap(bitmap, matrix, paint)
        } else {
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        }
        // Restoring the layer composes the masked image over the black background.
        canvas.restoreToCount(layer)
        paint.xfermode = null
        // The input bitmap is recycled here, so callers must not reuse it.
        bitmap.recycle()
        return result
    }

    private fun Context.openInputStream2(uri: Uri): InputStream? {
        val spec = uri.toString()
        return if (spec.startsWith("file:///android_asset/")) {
            return assets.open(spec.substringAfterLast("file:///android_asset/"))
        } else {
            contentResolver.openInputStream(uri)
        }
    }

    private fun File.saveJpeg(result: Bitmap) {
        BufferedOutputStream(FileOutputStream(this)).use {
            // JPEG at quality 100; the stream is closed by use even if compress throws.
            result.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }
}
