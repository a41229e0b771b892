/*
 * Creates, fetches resources for and installs custom watch dials for a device reached through
 * PbConnector, choosing one of two build paths by the platform read from the connector's device
 * info. On GUI_579X the work goes to FcDialHelper with a device description built here, and falls
 * back to DialFileGenerator on a legacy error. On other platforms the media are downloaded into a
 * per-call cache folder and run through DialEngine. The result is packed into a tar with a JPEG
 * preview, and the folder is deleted when the chain ends. Installing goes through the shared
 * WKDialAbility and then reads back the selected dial.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.util.dial.DialCreateLocalize
import com.pritezo.wearkit.apis.util.dial.FcDialHelper
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.util.CloudResourcesHelper
import com.pritezo.wearkit.prototb.util.TarUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import timber.log.Timber

/**
 * Keeps no mutable state of its own: each call reads the device info fresh from
 * connector.configFeature, so results follow the latest device config.
 */
internal class ProtoTbDialStyleAbility(
    private val connector: PbConnector,
    private val dialAbility: WKDialAbility,
    private val deviceAbility: WKDeviceAbility
) : WKDialStyleAbility {

    private val application: Application = connector.application

    /**
     * Capability answers given to callers and also read internally by dialFeatureFlags and the
     * build paths; multiple and video backgrounds are fixed true, while danmu and overall support
     * are re-read from device flags on every access.
     */
    private val compat = object : WKDialStyleAbility.Compat {
        override val isSupportMultipleBackground: Boolean
            get() = true

        override val isSupportVideoBackground: Boolean
            get() = true

        // True when flag 1 is set in the device's dialFeatures; buildFcDeviceInfo tests the same
        // flag, so both paths agree.
        override val isSupportDanMuBackground: Boolean
            get() = FlagUtil.isFlagEnabled(
                connector.configFeature.deviceInfo.dialFeatures,
                1
            )

        @Deprecated("Use getVideoMaxDurationMillis() instead")
        override val videoDuration: Int
            get() = 30

        // Matches the 30-second videoDuration, and is the limit handed to DialEngine.modifyDialBin
        // and to the GUI_579X device info.
        override val videoMaxDurationMillis: Long = 30_000

        // Only LVGL_W30 offers a quality choice, SD or LOSSLESS; every other platform returns an
        // empty list.
        override val qualityLevels: List<WKDialQuality> get() {
            val deviceInfo = connector.configFeature.deviceInfo
            return when (DevicePlatform.fromDeviceInfo(deviceInfo)) {
                DevicePlatform.LVGL_W30 -> listOf(WKDialQuality.SD, WKDialQuality.LOSSLESS)
                else -> listOf()
            }
        }

        override val isSupport: Boolean
            get() {
                val deviceInfo = connector.configFeature.deviceInfo
                // Tests ability flag 18 on the current device info; the string argument is passed
                // exactly as written.
                return PbDeviceAbility.isAbilityFlagSet(
                    deviceInfo,
                    "connector.configFeature.getDeviceInfo().ability",
                    18
                )
            }
    }

    override fun getCompat(): WKDialStyleAbility.Compat = compat

    override fun createCustom(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput
    ): Single<WKDialStyleAbility.CreateOutput> {
        val deviceInfo = connector.configFeature.deviceInfo
        // GUI_579X takes the FcDialHelper path; every other platform uses the local DialEngine
        // path in the else branch.
        if (DevicePlatform.fromDeviceInfo(deviceInfo) == DevicePlatform.GUI_579X) {
            // Steps run in order: build the FC device info, localize constraint and input, then
            // create; both FcDialHelper and the fallback get the localized values, not the
            // originals.
            return fromDevice(deviceInfo)
                .flatMap { compatInfo ->
                    DialCreateLocalize.make(application, constraint, input)
                        .flatMap { localize ->
                            FcDialHelper.createCustom(
                                application,
                                compatInfo,
                                localize.constraint,
                                localize.input
                            )
                                .onErrorResumeNext {
                                    // Only CustomLegacyException switches to DialFileGenerator,
                                    // which uses the shape from deviceAbility; any other error is
                                    // passed on unchanged.
                                    if (it is FcDialHelper.CustomLegacyException) {
                                        // Legacy custom dial fallback
                                        DialFileGenerator.createAsync(
                                            application,
                                            deviceAbility.deviceInfo.shape,
                                            localize.constraint,
                                            localize.input
                                        )
                                    } else {
                                        Single.error(it)
                                    }
                                }
                        }
                }
        } else {
            // customDialId is used only on the GUI_579X path, so here it is logged and dropped.
            if (!input.customDialId.isNullOrEmpty()) {
                Timber.w(
                    "customDialId is ignored: " +
                            "only FIT_CLOUD GUI dials support it"
                )
            }
            // collectInputs runs on the io scheduler, so the work after it starts off the caller's
            // thread.
            return Single
                .fromCallable { collectInputs(input) }
                .subscribeOn(Schedulers.io())
                .flatMap { inputs ->
                    val file = ContextCompat.getExternalCacheDirs(application).firstOrNull()
                        ?: throw IOException()
                    // One random UUID names the working folder pb_custom_<uuid> and the default
                    // tar and JPEG files, so concurrent calls don't share files; a missing cache
                    // dir or folder fails the Single with IOException.
                    val uuid = UUID.randomUUID().toString()
                    val dir = FileUtil.getDir(file, "pb_custom_$uuid")
                        ?: throw IOException()
                    // Template, style image, backgrounds and danmu media are all made local before
                    // anything is built; doFinally then deletes the working folder on success,
                    // error or disposal.
                    ensureLocalDialStyle(application, constraint, inputs, dir).zipWith(
                        ensureLocalDanMu(application, input.danMuConfig, dir)
                    ) { style, danMuConfigOpt ->
                        val danMuConfig = danMuConfigOpt.value
                        val templateDir = FileUtil.getDir(dir, "template")
                            ?: throw IOException()
                        // The engine works in dir with dir/template as its template folder, so
                        // everything it writes is removed with dir.
                        val engine = DialEngine.create(
                            application,
                            dir,
                            templateDir,
                            connector.configFeature.deviceInfo
                        )
                        // exportTo runs first with the local template URI, ahead of the source,
                        // bin and config steps.
                        engine.exportTo(style.templateUri)
                        // The first input with a colorTint decides the tint flag; with no tinted
                        // input it is false. Danmu is flagged only when a config came through
                        // ensureLocalDanMu.
                        val previewInput = inputs.firstOrNull { it.colorTint != null }

                        engine.updateDialSource(
                            style,
                            previewInput != null, danMuConfig != null
                        )

                        // modifyDialBin returns the preview bitmap, which this chain owns and
                        // recycles once the JPEG is written.
                        val previewBitmap = engine.modifyDialBin(
                            constraint,
                            inputs,
                            style,
                            danMuConfig,
                            compat.videoMaxDurationMillis,
                            input.quality
                        )
                        val config = engine.modifyDialConfig(
                            constraint, inputs, danMuConfig,
                            input.multiplePlayIntervalMillis
                        )

                        // When FileUtil.changeExtension gives null, the tar goes to <uuid>.tar in
                        // the cache dir, outside dir, so it survives the cleanup.
                        val outputDialFile = FileUtil.changeExtension(input.outputDialFile, ".tar")
                            ?: File(file, "$uuid.tar")
                        TarUtil.compressToTar(engine.workDir(), outputDialFile, false)

                        val outputPreviewFile = input.outputPreviewFile ?: File(file, "$uuid.jpg")
                        // The finally block recycles the bitmap even when opening or writing the
                        // JPEG (quality 100) throws.
                        try {
                            outputPreviewFile.outputStream().buffered().use {
                                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                            }
                        } finally {
                            previewBitmap.recycle()
                        }

                        WKDialStyleAbility.CreateOutput(
                            outputDialFile,
                            outputPreviewFile,
                            config
                        )
                    }.doFinally { dir.deleteRecursively() }
                }
        }
    }

    /**
     * ConstraintResources become a constraint for the device shape; any other resources give a
     * constraint with an empty first list, the resource templates, null and false.
     */
    override fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint> {
        return when (resources) {
            is WKDialStyleResources.ConstraintResources -> Single.just(resources.toConstraint(deviceAbility.deviceInfo.shape))
            else -> Single.just(WKDialStyleConstraint(emptyList(), resources.templates, null, false))
        }
    }

    override fun requestCloudDialStyleResources(): Single<WKDialStyleResources> {
        val deviceInfo = connector.configFeature.deviceInfo
        // Same platform split as createCustom: GUI_579X asks FcDialHelper, all others use
        // CloudResourcesHelper.
        return if (DevicePlatform.fromDeviceInfo(deviceInfo) == DevicePlatform.GUI_579X) {
            fromDevice(deviceInfo).flatMap {
                FcDialHelper.requestCloudDialStyleResources(application, it)
            }
        } else {
            CloudResourcesHelper.requestDialStyleResources(
                connector, deviceInfo
            )
        }
    }

    override fun installCustom(
        file: File, extFieldType: Int?
    ): Observable<ProgressResult<WKDialStyleAbility.InstallOutput>> {
        // Install progress is relayed as ProgressResult values with no output. After install
        // completes, it waits 500 ms, then requests the dial list and emits one final 100 result
        // carrying the current dial id.
        return dialAbility.install(
            "",
            file,
            extFieldType
        )
            .map { ProgressResult<WKDialStyleAbility.InstallOutput>(it.toInt()) }
            .concatWith(
                Completable
                    .timer(500, TimeUnit.MILLISECONDS)
                    .andThen(dialAbility.requestDials())
                    .map { dialInfos ->
                        var currentDialId: String? = null
                        // If several dials report isSelected the last one wins; with none selected
                        // the first dial's id is used, and an empty list gives an empty id.
                        for (dialInfo in dialInfos) {
                            if (dialInfo.isSelected) {
                                currentDialId = dialInfo.dialId
                            }
                        }
                        if (currentDialId == null) {
                            currentDialId = dialInfos.firstOrNull()?.dialId.orEmpty()
                        }
                        Timber.i("current dialId:$currentDialId")
                        ProgressResult(
                            100,
                            WKDialStyleAbility.InstallOutput(
                                currentDialId
                            )
                        )
                    }
            )
    }

    /**
     * fromCallable defers the build, so an unknown LCD shape becomes an error of the Single rather
     * than a throw at call time.
     */
    private fun fromDevice(deviceInfo: _DeviceInfo): Single<FcDialHelper.DeviceInfo> {
        return Single.fromCallable { deviceInfo.buildFcDeviceInfo() }
    }

    private fun _DeviceInfo.buildFcDeviceInfo(): FcDialHelper.DeviceInfo {
        val isDanMuSupported = FlagUtil.isFlagEnabled(this.dialFeatures, 1)
        val wkShape = WKShape(this.shape.shape, this.shape.width, this.shape.height, this.shape.corners)

        // The second argument is the inverse of danmu support: a device with dialFeatures flag 1
        // set gets false. An LCD that lcdFromShape can't match throws IllegalArgumentException
        // naming the size and circle flag.
        return FcDialHelper.DeviceInfo(
            FcDialHelper.DialPlatform.GUI_579X,
            !isDanMuSupported,
            FcDialHelper.lcdFromShape(wkShape) ?: throw IllegalArgumentException(
                "Unknown LCD shape: ${wkShape.width}x${wkShape.height} circle=${wkShape.isShapeCircle}"
            ),
            wkShape,
            "1.5",
            0,
            dialFeatureFlags(),
            compat.videoMaxDurationMillis
        )
    }

    /**
     * Output of ensureLocalDialStyle, with every URI already local, passed as style to the
     * DialEngine steps.
     */
    data class DialInputUris(
        val templateUri: Uri,
        val styleUri: Uri?,
        val backgroundUris: List<Uri>
    ) {
        /** The images the dial shows: the backgrounds. */
        val uris: List<Uri>
            get() = backgroundUris

        fun imageUris(): List<Uri> = backgroundUris

        /** The style image, which also gives the tint. */
        fun tintUri(): Uri? = styleUri
    }

    private fun ensureLocalDialStyle(
        context: Context,
        constraint: WKDialStyleConstraint,
        inputs: List<WKDialStyleAbility.CreateInputCompat>,
        downloadDir: File
    ): Single<DialInputUris> {
        // Template and style both follow the first input's styleIndex; an index past the end of
        // styles leaves styleUri null instead of failing. inputs is never empty here because
        // collectInputs always adds one entry.
        val templateUri = constraint.getTemplate(inputs.first().styleIndex).uri
        val styleUri = constraint.styles.getOrNull(
            inputs.first().styleIndex
        )?.image
        // Inputs without a background are skipped, so this list can be shorter than inputs.
        val backgroundUris = inputs.mapNotNull { it.backgroundUri }

        // concatMapSingle fetches backgrounds one at a time, keeping input order; the style is
        // wrapped in Optional because zip can't carry null.
        return Single.zip(
            ensureLocalUri(context, templateUri, downloadDir),
            if (styleUri != null) ensureLocalUri(
                context,
                styleUri,
                downloadDir
            ).map { Optional(it) } else Single.just(
                Optional(null)
            ),
            Observable.fromIterable(backgroundUris)
                .concatMapSingle { ensureLocalUri(context, it, downloadDir) }
                .toList()
        ) { localTemplateUri, localStyleUri, localBackgroundUris ->
            DialInputUris(localTemplateUri, localStyleUri.value, localBackgroundUris)
        }
    }

    private fun ensureLocalDanMu(
        context: Context,
        config: WKDialStyleAbility.DanMuConfig?,
        downloadDir: File
    ): Single<Optional<WKDialStyleAbility.DanMuConfig>> {
        // A null config passes through as an empty Optional; otherwise each item's image, and its
        // anim if present, are made local in item order and the config is copied with the updated
        // items.
        return if (config == null) {
            Single.just(Optional(null))
        } else {
            Observable.fromIterable<WKDialStyleAbility.DanMuItem>(config.items)
                .concatMapSingle { item ->
                    val imageUriSingle = ensureLocalUri(context, item.imageUri, downloadDir)
                    val animUriSingle = item.animUri?.let {
                        ensureLocalUri(context, it, downloadDir).map { Optional(it) }
                    } ?: Single.just(Optional(null))
                    Single.zip(imageUriSingle, animUriSingle) { imageUri, animUriOpt ->
                        item.copy(
                            imageUri = imageUri,
                            animUri = animUriOpt.value
                        )
                    }
                }
                .toList()
                .map {
                    Optional(
                        config.copy(
                            items = it
                        )
                    )
                }
        }
    }

    /**
     * defer postpones the scheme check and any download until subscription, so each subscriber
     * starts its own.
     */
    private fun ensureLocalUri(context: Context, uri: Uri, downloadDir: File): Single<Uri> {
        return Single.defer { downloadIfRemote(uri, downloadDir) }
    }

    private fun downloadIfRemote(uri: Uri, downloadDir: File): SingleSource<Uri> {
        // Only http and https, in any letter case, are downloaded; file, content or other schemes,
        // and a null scheme, come back unchanged.
        return if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals(
                "https",
                ignoreCase = true
            )
        ) {
            // lastOrError keeps only the final progress event, whose result file becomes a file
            // URI; a download that emits nothing fails the Single.
            FileDownloader.newInstance(downloadDir, 30000L).download(uri.toString(), null, true)
                .lastOrError()
                .map { progress: ProgressResult<File> ->
                    Uri.fromFile(
                        progress.result
                    )
                }
        } else {
            Single.just(uri)
        }
    }

    /**
     * With the current compat values the result always has 1 and 4, plus 2 when danmu is
     * supported, so it is 5 or 7.
     */
    private fun dialFeatureFlags(): Int {
        var features = 0
        if (compat.isSupportMultipleBackground) {
            features = FlagUtil.addFlag(
                features,
                1
            )
        }
        if (compat.isSupportDanMuBackground) {
            features = FlagUtil.addFlag(
                features,
                2
            )
        }
        if (compat.isSupportVideoBackground) {
            features = FlagUtil.addFlag(
                features,
                4
            )
        }
        return features
    }

    /**
     * Uses input.inputs when it has entries; otherwise the CreateInput itself is the only entry,
     * so the list is never empty.
     */
    private fun collectInputs(
        input: WKDialStyleAbility.CreateInput
    ): ArrayList<WKDialStyleAbility.CreateInputCompat> {
        val inputs = ArrayList<WKDialStyleAbility.CreateInputCompat>()
        val compatInputs = input.inputs
        if (!compatInputs.isNullOrEmpty()) {
            inputs.addAll(compatInputs)
        } else {
            inputs.add(input)
        }
        return inputs
    }

    companion object {
        /** Builds a 14-digit ID: hubId, appId, four random digits and an eight-digit time value. */
        fun generateId(hubId: Int, appId: Int): Long {
            // Each id must be 1 to 9, so it takes exactly one digit of the result.
            if (hubId !in 1 until 10) {
                throw IllegalArgumentException()
            }
            if (appId !in 1 until 10) {
                throw IllegalArgumentException()
            }
            val ldt = Calendar.getInstance()
            // With HOUR at most 11 the largest value is 19439999, which fits the eight-digit
            // field. For example, HOUR 3, MINUTE 15, SECOND 20 and 500 ms give (72+15)*60+20 =
            // 5240, then 5240500, written as 05240500.
            val date = (ldt[Calendar.HOUR] * 24 + ldt[Calendar.MINUTE]) * 60 + ldt[Calendar.SECOND]
            val time = date * 1000 + ldt[Calendar.MILLISECOND]
            // For example, hubId 2, appId 3 and random 4567 with that time give 23456705240500,
            // which has 14 digits.
            val str = String.format(
                Locale.US, "$hubId" +
                        appId + (Random.nextInt(9000) + 1000) + "%08d", time
            )
            return str.toLong()
        }

        /** Returns whether the specified number has the length of a generated ID.  */
        fun isValidId(value: Long): Boolean {
            // Only counts characters of toString: any 14-digit value passes, and a minus sign
            // counts toward the 14.
            return value.toString().length == 14
        }
    }
}
