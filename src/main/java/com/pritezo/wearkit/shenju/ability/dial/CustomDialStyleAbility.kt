/*
 * Builds a custom watch-face package from a template JSON, a background image or mp4 video and a
 * style stencil image, and installs dial files through the dial ability. createCustom checks the
 * input and downloads any http/https sources to the external cache, keeping their order.
 * createDial then decides whether the background is a video and, if so, crops frames before
 * buildDialFiles runs on the IO scheduler. buildDialFiles writes background, preview and config
 * files into a per-call cache directory, packs them natively and copies the result out. The
 * working directory is removed when the Single terminates or is disposed.
 */
package com.pritezo.wearkit.shenju.ability.dial

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri

import androidx.annotation.ColorInt

import com.base.sdk.entity.apps.WmDial
import com.google.gson.Gson
import com.shenju.cameracapturer.OSIJni
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.video.VideoCropHelper
import com.pritezo.wearkit.shenju.ability.b2b.UnsupportedSingles

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

internal class CustomDialStyleAbility(
    private val rawSDK: SJUniWatch,
    private val deviceAbility: WKDeviceAbility,
    private val dialAbility: WatchDialAbility,
) : WKDialStyleAbility {

    /**
     * One shared instance; createDial reads its videoMaxDurationMillis to clamp the requested clip
     * length.
     */
    private val compat: WKDialStyleAbility.Compat = DefaultCompat()

    /**
     * Fixed capabilities: video backgrounds are allowed up to 5000 ms, and only a single
     * background is supported.
     */
    private class DefaultCompat : WKDialStyleAbility.Compat {
        override val isSupport: Boolean = true
        override val isSupportVideoBackground: Boolean = true
        override val isSupportMultipleBackground: Boolean = false
        override val videoMaxDurationMillis: Long = 5000L
        override val videoDuration: Int = 5
    }

    override fun getCompat(): WKDialStyleAbility.Compat {
        return compat
    }

    /**
     * Cloud style resources are not offered, so this returns the error Single from
     * UnsupportedSingles.
     */
    override fun requestCloudDialStyleResources(): Single<WKDialStyleResources> {
        return UnsupportedSingles.error()
    }

    override fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint> {
        return DialStyleConstraintMapper.buildConstraint(deviceAbility.deviceInfo, resources)
    }

    override fun installCustom(
        file: File,
        type: Int?,
    ): Observable<ProgressResult<WKDialStyleAbility.InstallOutput>> {
        // Install progress ints are wrapped with no output. concatWith subscribes to the
        // current-dial source only after the install stream completes, so the final item carries
        // the installed dial id at progress 100.
        return dialAbility.install("", file, type)
            .map(ProgressWrapMapper())
            .concatWith(rawSDK.wmApps.appDial.currentDial.map(InstallProgressMapper()))
    }

    override fun createCustom(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
    ): Single<WKDialStyleAbility.CreateOutput> {
        // The id is only logged as ignored; the generated dial id below is used instead.
        if (!input.customDialId.isNullOrEmpty()) {
            Timber.w("customDialId is ignored: only FIT_CLOUD GUI dials support it")
        }

        // Runs before any input field is read below, so the later reads see whatever it changes.
        input.backwardCompat()
        val context: Application = rawSDK.mContext
        // The order template, background, style must be kept, because createDial reads the list by
        // index 0, 1, 2. A bad styleIndex or a null backgroundUri comes back as an error Single
        // rather than a thrown exception.
        val uriList = try {
            val template = constraint.getTemplate(input.styleIndex).uri
            val background = input.backgroundUri ?: throw IllegalArgumentException("backgroundUri is null")
            val style = constraint.styles[input.styleIndex].image
            listOf(template, background, style)
        } catch (e: Exception) {
            Timber.w(e)
            return Single.error(e)
        }

        return resolveUris(context, uriList)
            .flatMap { uris -> createDial(input, context, uris) }
    }

    private class ProgressWrapMapper : Function<Int, ProgressResult<WKDialStyleAbility.InstallOutput>> {
        override fun apply(t: Int): ProgressResult<WKDialStyleAbility.InstallOutput> {
            return ProgressResult(t)
        }
    }

    private class InstallProgressMapper : Function<WmDial, ProgressResult<WKDialStyleAbility.InstallOutput>> {
        override fun apply(t: WmDial): ProgressResult<WKDialStyleAbility.InstallOutput> {
            Timber.i("current dialId:${t.id}")
            return ProgressResult(100, WKDialStyleAbility.InstallOutput(t.id))
        }
    }

    /**
     * concatMapSingle resolves one URI at a time and keeps the input order. A failed download
     * fails the whole list.
     */
    private fun resolveUris(context: Context, uris: List<Uri>): Single<List<Uri>> {
        return Observable.fromIterable(uris)
            .concatMapSingle(DownloadingUriMapper(context))
            .toList()
    }

    private class DownloadingUriMapper(private val context: Context) : Function<Uri, SingleSource<out Uri>> {

        override fun apply(t: Uri): SingleSource<out Uri> {
            val uri = t
            val protocol = t.scheme
            // Content, file and asset URIs pass through unchanged. The comparison ignores case,
            // and a null scheme also passes through, because a null receiver's equals returns
            // false.
            if (!protocol.equals("http", true) && !protocol.equals("https", true)) {
                return Single.just(uri)
            }
            return FileDownloader.newInstance(context.externalCacheDir, 30_000L)
                .download(uri.toString(), null, true)
                .lastOrError()
                .map(ProgressToUriMapper())
        }

        private class ProgressToUriMapper : Function<ProgressResult<File>, Uri> {
            override fun apply(t: ProgressResult<File>): Uri {
                return Uri.fromFile(t.result)
            }
        }
    }

    private fun createDial(
        input: WKDialStyleAbility.CreateInput,
        context: Context,
        uriList: List<Uri>,
    ): Single<WKDialStyleAbility.CreateOutput> {
        val templateUri: Uri = uriList[0]
        val backgroundUri: Uri = uriList[1]
        val styleUri: Uri = uriList[2]
        // File URIs count as video when the whole URI string ends in .mp4, for example a
        // downloaded clip. Other URIs are checked by the resolver MIME type, and a null type is
        // treated as an image.
        val isVideoBackground = run {
            if (backgroundUri.scheme == ContentResolver.SCHEME_FILE) {
                backgroundUri.toString().endsWith(".mp4")
            } else {
                val mimeType =
                    context.contentResolver.getType(backgroundUri)
                mimeType?.startsWith("video/mp4") ?: false
            }
        }

        val timestamp = System.currentTimeMillis()

        // Each call gets its own dial/<millis> folder under the external cache; if it cannot be
        // created, the Single fails with FileNotFoundException.
        val dialDir = FileUtil.getDir(context.externalCacheDir, "dial/$timestamp")
            ?: return Single.error(FileNotFoundException())

        val deviceInfo = deviceAbility.deviceInfo
        val screen = deviceInfo.shape

        if (isVideoBackground) {
            // Cropped frames land in bg, and frame_0001.jpg is then used as the still background
            // for the preview and background.jpg.
            val bgDir = FileUtil.getDir(dialDir, BACKGROUND_DIR_NAME)
                ?: return Single.error(FileNotFoundException())
            val bgImage = Uri.fromFile(File(bgDir, "frame_0001.jpg"))
            // A negative offset becomes 0. A non-positive or too-long duration falls back to the
            // 5000 ms maximum, so 8000 becomes 5000 while 3000 stays 3000.
            val callable = VideoCropHelper.Companion.mediaCodec()
                .cropFrames(
                    context, backgroundUri,
                    bgDir.path + File.separator + "frame_%04d.jpg",
                    input.videoRect,
                    screen.width,
                    screen.height,
                    if (input.videoOffsetMillis <= 0) 0 else input.videoOffsetMillis,
                    if (input.videoDurationMillis <= 0 || input.videoDurationMillis > compat.videoMaxDurationMillis) compat.videoMaxDurationMillis else input.videoDurationMillis,
                    20
                )
            // andThen subscribes to the build only after cropping completes, so the first frame
            // exists before buildDialFiles opens it.
            return callable.andThen(createDialAsync(dialDir, bgImage, true, input, screen, templateUri, styleUri))
        } else {
            return createDialAsync(dialDir, backgroundUri, false, input, screen, templateUri, styleUri)
        }

    }

    private fun createDialAsync(
        dialDir: File,
        backgroundUri: Uri,
        isVideoBackground: Boolean,
        input: WKDialStyleAbility.CreateInput,
        screen: WKShape,
        templateUri: Uri,
        styleUri: Uri,
    ): Single<WKDialStyleAbility.CreateOutput> {
        // The build runs on the IO scheduler. doFinally deletes dialDir on success, error or
        // disposal, so final outputs must live outside that folder.
        return Single.create<WKDialStyleAbility.CreateOutput> { emitter: SingleEmitter<WKDialStyleAbility.CreateOutput> ->
            buildDialOnEmitter(dialDir, backgroundUri, isVideoBackground, input, screen, templateUri, styleUri, emitter)
        }
            .subscribeOn(Schedulers.io())
            .doFinally { deleteDirectory(dialDir) }
    }

    private fun buildDialOnEmitter(
        dialDir: File,
        backgroundUri: Uri,
        isVideoBackground: Boolean,
        input: WKDialStyleAbility.CreateInput,
        screen: WKShape,
        templateUri: Uri,
        styleUri: Uri,
        emitter: SingleEmitter<WKDialStyleAbility.CreateOutput>,
    ) {
        // An exception thrown by buildDialFiles escapes this lambda, and Single.create delivers it
        // to subscribers as an error.
        emitter.onSuccess(
            buildDialFiles(
                dialDir, backgroundUri, isVideoBackground,
                input, screen, templateUri, styleUri
            )
        )
    }

    private fun buildDialFiles(
        dialDir: File,
        backgroundUri: Uri,
        isVideoBackground: Boolean,
        input: WKDialStyleAbility.CreateInput,
        screen: WKShape,
        templateUri: Uri,
        styleUri: Uri
    ): WKDialStyleAbility.CreateOutput {
        val context: Application = rawSDK.mContext

        // 1. Draw background
        val outputPath = File(dialDir, BACKGROUND_FILE_NAME)

        // A null stream or an undecodable image both end in IOException, failing the Single.
        val backgroundBitmap = openUriStream(context, backgroundUri)?.use {
            BitmapFactory.decodeStream(it)
        } ?: throw IOException()

        // The bitmap is scaled to the exact screen size unless it already matches, so the dial and
        // preview always share the screen dimensions.
        val sized: Bitmap = if (backgroundBitmap.width == screen.width && backgroundBitmap.height == screen.height) {
            backgroundBitmap
        } else {
            Bitmap.createScaledBitmap(backgroundBitmap, screen.width, screen.height, true)
        }

        saveJpeg(outputPath, sized)

        // 2. Create preview.jpg
        val tintColor = input.colorTint ?: Color.BLACK
        // If the style image cannot be decoded, the preview is the plain background; otherwise the
        // stencil is tinted with colorTint, or black when no tint is given.
        val styleBitmap = openUriStream(context, styleUri)?.use { BitmapFactory.decodeStream(it) }
        val previewBitmap = if (styleBitmap != null) {
            overlayWithTint(sized, styleBitmap, 0f, 0f, sized.width, sized.height, tintColor)
        } else {
            sized
        }
        saveJpeg(File(dialDir, PREVIEW_FILE_NAME), previewBitmap)

        // 3. Read dial config json
        val jsonFileName = if (isVideoBackground) {
            "wk_sj_base_custom_video.json"
        } else {
            "wk_sj_base_custom_image.json"
        }
        // The base config comes from app assets and is chosen by the video flag. The template's
        // text must be a JSON array, or JSONArray throws and the build fails.
        val baseConfig = context.assets.open(jsonFileName).bufferedReader().use { it.readText() }
        val activeJson = openUriStream(context, templateUri)?.bufferedReader()?.use { it.readText() }
            ?: throw IOException()
        val jsonObject = JSONObject(baseConfig)
        jsonObject.put("active", JSONArray(activeJson))

        val gson = Gson()
        // A round trip through Gson gives a typed bean, so the fields below can be set directly
        // before it is written back.
        val config = gson.fromJson(jsonObject.toString(), CustomJsonBean::class.java)
        // 3.1 modify dial id
        val dialId = UUID.randomUUID().toString().replace("-", "")
            .let { it.substring(4, it.length - 4) }
            .let { "1234" + it + "fedc" }
        // The UUID hex without dashes has 32 characters. Four are cut from each end, leaving 24,
        // and the fixed prefix and suffix bring it back to 32.
        Timber.i("new dialId:$dialId")
        // 3.2 set dial info
        config.dial?.let {
            // Creation and last-update times share one value, formatted with Locale.US so the
            // digits do not depend on the device locale.
            val now = System.currentTimeMillis()
            val formatTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
            it.provider = "User"
            it.create = formatTime
            it.lastupdate = formatTime
            // Both entries of each pair get the same screen dimension.
            it.width = intArrayOf(screen.width, screen.width)
            it.height = intArrayOf(screen.height, screen.height)
            it.uuid = dialId
        }

        // 3.3 set font color
        config.active?.forEach {
            // Colour is stored as blue, green, red, then alpha 255. Tint Color.rgb(255, 51, 102)
            // becomes [102, 51, 255, 255].
            it.font_color = intArrayOf(
                Color.blue(tintColor),
                Color.green(tintColor),
                Color.red(tintColor),
                255
            )
        }
        // 3.4 set static view
        config.static?.getOrNull(1)?.apply {
            // Only the second static entry, if present, is set to cover the full screen; shorter
            // or missing lists are left alone.
            view = intArrayOf(0, 0, screen.width, screen.height)
        }

        // 3.5 save config
        gson.toJson(config).let {
            // Kotlin's bufferedWriter encodes as UTF-8, and use closes the file before native
            // packing reads the folder.
            File(dialDir, CONFIG_FILE_NAME).outputStream().bufferedWriter().use { fw ->
                fw.write(it)
            }
        }

        // 4. Build dial
        val style = 20
        // The packer gets only the directory path, so background, preview, config and any frames
        // must all be written before this call.
        val data = OSIJni().makeDialNative(
            dialDir.path,
            screen.width,
            screen.height,
            style
        )

        val extra = run {
            System.currentTimeMillis()
        }

        // 5. Output files
        val dialFile = FileUtil.changeExtension(input.outputDialFile, "dial")
            ?: File(dialDir.parentFile, "$extra.dial")
        // Default outputs go to dialDir's parent, named by the same millisecond stamp, so they
        // survive the recursive delete in doFinally.
        val previewFile = input.outputPreviewFile ?: File(dialDir.parentFile, "$extra.jpg")

        // The packed bytes are copied in full, and the preview is saved a second time at its
        // output location.
        dialFile.outputStream().use { ByteArrayInputStream(data).copyTo(it) }
        saveJpeg(previewFile, previewBitmap)
        return WKDialStyleAbility.CreateOutput(dialFile, previewFile, dialId)
    }

    /**
     * Removes the folder with all its contents; the Boolean result is not checked.
     */
    private fun deleteDirectory(dialDir: File) {
        dialDir.deleteRecursively()
    }

    /**
     * The background is drawn onto a new bitmap, then the scaled stencil is drawn over it. SRC_IN
     * keeps each stencil pixel's alpha but replaces its colour with the tint, so only the
     * stencil's shape appears in that colour. Only the scaled copy is recycled.
     */
    private fun overlayWithTint(
        bg: Bitmap, stencilBitmap: Bitmap, offsetX: Float, offsetY: Float,
        stencilWidth: Int, stencilHeight: Int, @ColorInt tintColor: Int
    ): Bitmap {
        // Falls back to ARGB_8888 when the source bitmap reports no config.
        val bmp = Bitmap.createBitmap(bg.width, bg.height, bg.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawBitmap(bg, 0f, 0f, null)
        val scaledStencil = Bitmap.createScaledBitmap(stencilBitmap, stencilWidth, stencilHeight, true)
        val paint = Paint()
        val tintFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        paint.colorFilter = tintFilter
        canvas.drawBitmap(scaledStencil, offsetX, offsetY, paint)
        scaledStencil.recycle()
        return bmp
    }

    /**
     * Writes at full quality, and use closes the buffered stream even if compress fails.
     */
    private fun saveJpeg(targetFile: File, bitmap: Bitmap) {
        targetFile.outputStream().buffered().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    @Throws(IOException::class)
    private fun openUriStream(context: Context, uri: Uri): InputStream? {
        val src = uri.toString()
        // ContentResolver is not used for android_asset URIs; the path after the prefix is opened
        // from the app's assets.
        if (src.startsWith("file:///android_asset/")) {
            val assetPath = src.substringAfterLast("file:///android_asset/")
            return context.assets.open(assetPath)
        }
        return context.contentResolver.openInputStream(uri)
    }

    /**
     * File and folder names used inside each per-call dial working directory.
     */
    companion object {
        private const val BACKGROUND_DIR_NAME = "bg"
        private const val BACKGROUND_FILE_NAME = "background.jpg"
        private const val PREVIEW_FILE_NAME = "preview.jpg"
        private const val CONFIG_FILE_NAME = "config.json"

    }

}
