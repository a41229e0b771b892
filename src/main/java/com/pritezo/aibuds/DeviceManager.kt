/*
 * Forwards app requests to the connected watch or earphone through the wear kit and turns SDK
 * replies into JSON strings, MethodChannel results or Rx streams. Most setters subscribe with
 * onErrorComplete and ignore the outcome. Queries either block the calling thread on the SDK or
 * answer a MethodChannel.Result on the main thread. Earphone calls first cast the raw SDK to FcSDK
 * and answer "not fcSDK" otherwise. Custom dial requests parse a JSON DTO, build a CreateInput by
 * wallpaper kind, then create and install it, with at most one such job held in
 * dialCustomDisposable and progress reported through MyApplication.customDialProgress. Speech
 * session handling shares fcChatSessionOpen and the last dispatched record state between session
 * offers, scene exits and chat text sending.
 */
package com.pritezo.aibuds

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.DateFormat
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.dornerex.sdk.utils.ThreadUtils
import com.pritezo.aibuds.ai.AiAbilitySupport
import com.pritezo.aibuds.ai.AiChatTextFeedbackDeduper
import com.pritezo.aibuds.ai.AiSceneGating
import com.pritezo.aibuds.ai.BajiAiLog
import com.pritezo.aibuds.ai.SpeechSessionStore
import com.pritezo.aibuds.earphone.FcAiInitParser
import com.pritezo.aibuds.model.AIBudsInfo
import com.pritezo.aibuds.model.SongInfo
import com.pritezo.aibuds.model.SoundBudInfo
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.WKContacts
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import com.pritezo.wearkit.apis.model.config.toBuilder
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.file.WKResources
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.util.dial.DialCreateLocalize
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.apis.PbSDK
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import timber.log.Timber

object DeviceManager {

    /**
     * Progress value sent just before the storage error in reportInstallFailure, so a listener can
     * tell a storage failure apart from the generic -1 failure.
     */
    private const val PROGRESS_DEVICE_STORAGE = -2

    // The application's kit, read on each use: one process may start the application more than once (tests).
    val wearkit: WKWearKit get() = MyApplication.wearKit

    /**
     * Filters repeated chat text in sendAIChatText; it is reset whenever a new CHAT session is
     * offered, so a new chat starts with no remembered text.
     */
    private val aiChatTextDeduper = AiChatTextFeedbackDeduper()

    /**
     * Startup subscription that waits for the first raw SDK that is an FcSDK, takes only that one
     * and hands it to initFcSDK. initFcSDK then stores its connector-state subscription in this
     * same field.
     */
    private var disposable: Disposable? = wearkit.observeRawSDK()
        .filter { sdk -> sdk is FcSDK }
        .firstOrError()
        .subscribe { sdk ->
            initFcSDK(sdk as? FcSDK)
        }

    /**
     * Shared Gson with the Uri adapter registered, so Uri fields are written and read as plain
     * strings; every JSON conversion in this object goes through it.
     */
    internal val gson: Gson = GsonBuilder().registerTypeAdapter(Uri::class.java, UriAdapter()).create()

    /**
     * Wraps the camera preview start and stop calls; start receives the quality that
     * startCameraPreview derives from the frame rate.
     */
    private val cameraPreviewSession = RemoteCameraPreviewSession(
        { quality: Int -> wearkit.cameraAbility.startPreview(quality) },
        { wearkit.cameraAbility.stopPreview() },
    )

    /**
     * Set true when a CHAT session is offered, and cleared on CHAT scene exit, on upstream end and
     * on a released pending chat. While it is false, sendAIChatText sends nothing. It is volatile
     * because notifyAIChatSessionEnded changes it on the main thread while other callers may read
     * it on other threads.
     */
    @Volatile
    internal var fcChatSessionOpen = false

    /**
     * Runs from the startup subscription with the first FcSDK seen.
     */
    internal fun initFcSDK(fcSDK: FcSDK?) {
        // The AI chat feature is read once here and passed to the consumer, which uses that same
        // instance for every later state change.
        val feature = fcSDK?.connector?.aiChatFeature()
        // The first FcSDK found replaces the startup subscription with this connector-state one:
        // on connect the AI chat, device speech sessions and speech messages are subscribed, on
        // disconnect they are let go (DeviceManagerConnectorStateConsumer). States are handled on
        // the io scheduler.
        if (fcSDK == null) return
        // onErrorComplete ends the stream quietly if the connector-state source fails, so the
        // error callback below only sees failures raised further downstream, such as from the
        // consumer.
        disposable = fcSDK.connector.observerConnectorState()
            .onErrorComplete()
            .observeOn(Schedulers.io())
            .subscribe(DeviceManagerConnectorStateConsumer(feature, fcSDK)) {
                Timber.tag("DeviceManager").w(it, "observe connector state failed")
            }
    }

    /**
     * Bytes are dropped without notice when the raw SDK is not an FcSDK or when it has no AI chat
     * feature.
     */
    fun sendAiInitData(bytes: ByteArray) {
        val sdk = wearkit.rawSDK as? FcSDK
        sdk?.connector?.aiChatFeature()?.sendData(bytes)
    }

    /**
     * authType 0 connects in BIND mode and any other value in LOGIN mode. A null authCode is
     * passed on as null and only shows as placeholder text in the log.
     */
    @SuppressLint("CheckResult")
    fun connectDevice(type: WKDeviceType, authType: Int, authCode: String?, address: String, userId: String, sex: Boolean, age: Int, height: Float, weight: Float) {
        Timber.tag("QrBindAuth").d(
            "DeviceManager.connectDevice authType=%s authCode=%s address=%s",
            authType,
            authCode ?: "null（缺省，需设备侧验证）",
            address,
        )
        wearkit.connector.connect(
            type,
            address,
            if (authType == 0) AuthMode.BIND else AuthMode.LOGIN,
            authCode,
            userId,
            sex,
            age,
            height,
            weight,
        )
    }

    /**
     * Errors from clearing the connection are swallowed, so the caller never learns whether the
     * disconnect succeeded.
     */
    fun disConnectDevice() {
        wearkit.connector.clear(true).onErrorComplete().subscribe()
    }

    fun reconnectDevice() {
        wearkit.connector.reconnect()
    }

    fun cancelConnectDevice() {
        wearkit.connector.close()
    }

    /**
     * Reads the SDK's current device info synchronously and encodes it as SoundBudInfo JSON; a
     * null type becomes an empty name.
     */
    fun getDeviceInfo(): String {
        return wearkit.deviceAbility.deviceInfo.let {
            gson.toJson(SoundBudInfo(it.type?.name.orEmpty(), it.model, it.version, it.shape))
        }
    }

    /**
     * Fire and forget: reset errors are swallowed.
     */
    fun resetDevice() {
        wearkit.deviceAbility.reset().onErrorComplete().subscribe()
    }

    fun setTimeFormat(context: Context, format: Int) {
        // 0：跟随系统 1：24小时制 其他：12小时制
        val is24Hour = if (format == 0) DateFormat.is24HourFormat(context) else format == 1
        // Starting from the current config through toBuilder keeps every other flag as it is; only
        // flag 2 is set to the computed value. For example, format 0 on a phone set to 24-hour
        // time gives true, and format 5 gives false.
        val config = wearkit.functionAbility.config.toBuilder().setFlagEnabled(2, is24Hour).create()
        wearkit.functionAbility.setConfig(config).onErrorComplete().subscribe()
    }

    fun setCameraStatus(status: Boolean) {
        wearkit.cameraAbility.setCameraStatus(status).onErrorComplete().subscribe()
    }

    /**
     * Read from the camera ability's compat flags, without a round trip to the device.
     */
    fun isSupportCameraPreview(): Boolean {
        return wearkit.cameraAbility.compat.isSupportPreview
    }

    fun startCameraPreview(fps: Int): Completable {
        // The frame rate is clamped before it picks a quality, so 60 becomes 30 and 0 becomes 5.
        val localFps = fps.coerceIn(5, 30)
        val quality = cameraPreviewQualityForFps(localFps)
        Log.i("CameraPreview", "startCameraPreview localFps=$localFps quality=$quality")
        return cameraPreviewSession.start(quality)
    }

    fun stopCameraPreview() {
        Log.i("CameraPreview", "stopCameraPreview")
        cameraPreviewSession.stop()
    }

    /**
     * Returns a Completable that does nothing until it is subscribed. Some messages also switch
     * the camera status off after they are sent.
     */
    fun sendCameraMessage(message: Int): Completable {
        Log.i("CameraPreview", "sendCameraMessage message=$message")
        // The local copy shadows the property, so the kit is read once and the same instance
        // supplies both the ability and the device type.
        val wearkit = DeviceManager.wearkit
        val cameraAbility = wearkit.cameraAbility
        // Deferred so the SDK call happens at subscription time, not when this method is called.
        val sendMessage = Completable.defer {
            cameraAbility.sendCameraMessage(message)
        }
        // For messages that end the session, a failed send is swallowed so that
        // setCameraStatus(false) still runs after it. Other messages return the plain send, and
        // its errors reach the subscriber.
        return if (cameraMessageShouldExitSession(message, wearkit.connector.deviceType)) {
            sendMessage
                .onErrorComplete()
                .andThen(Completable.defer {
                    Log.i("CameraPreview", "setCameraStatus false")
                    cameraAbility.setCameraStatus(false)
                })
        } else {
            sendMessage
        }
    }

    /**
     * Zoom values within 0.05 of 1, 2 or 3 map to 13, 14 or 15. Other values below 1 map to 12,
     * and everything else maps to 11. The checks run in order, so 0.97 gives 13, not 12, while 0.5
     * gives 12, and 1.5 or 4.0 give 11.
     */
    fun sendCameraZoom(zoom: Double) {
        val message = when {
            Math.abs(zoom - 1.0) < 0.05 -> 13
            Math.abs(zoom - 2.0) < 0.05 -> 14
            Math.abs(zoom - 3.0) < 0.05 -> 15
            zoom < 1.0 -> 12
            else -> 11
        }
        sendCameraMessage(message).onErrorComplete().subscribe()
    }

    /**
     * The Double bounds are narrowed to Float for the SDK; errors are swallowed.
     */
    fun setCameraInfo(minZoom: Double, maxZoom: Double) {
        wearkit.cameraAbility.setCameraInfo(minZoom.toFloat(),maxZoom.toFloat()).onErrorComplete().subscribe()
    }

    fun isSupportCameraVideo(): Boolean {
        return wearkit.cameraAbility.compat.isSupportVideo
    }

    /**
     * Free bytes on the volume holding the app's external files dir. It falls back to the internal
     * files dir and then the system data dir. Any exception, for example StatFs rejecting the
     * path, yields 0.
     */
    fun getFreeDiskBytes(): Long {
        return runCatching {
            val application = MyApplication.application
            val path = application?.getExternalFilesDir(null)?.absolutePath
                ?: application?.filesDir?.absolutePath
                ?: Environment.getDataDirectory().absolutePath
            val stat = StatFs(path)
            stat.availableBytes
        }.getOrDefault(0L)
    }

    fun findWatch() {
        wearkit.finderAbility.findWatch().onErrorComplete().subscribe()
    }

    fun stopFindWatch() {
        wearkit.finderAbility.stopFindWatch().onErrorComplete().subscribe()
    }

    /**
     * A capability limit read from compat data without a device request.
     */
    fun getContactsCommonMaxNumber(): Int {
        return wearkit.contactsAbility.compat.contactsCommonMaxNumber
    }

    fun getContactsEmergencyMaxNumber(): Int {
        return wearkit.contactsAbility.compat.contactsEmergencyMaxNumber
    }

    /**
     * Blocks the calling thread until the device answers, and errors from blockingGet are thrown
     * to the caller. A null or empty list gives an empty string instead of "[]".
     */
    fun requestContactsCommon(): String {
        val list = wearkit.contactsAbility
            .requestContactsCommon()
            .blockingGet()
            .items
        return if (!list.isNullOrEmpty()) {
            gson.toJson(list)
        } else ""
    }

    /**
     * Expects a JSON array of WKContacts. The result of the send is ignored and its errors are
     * swallowed.
     */
    fun setContactsCommon(commonContact: String) {
        val type = object : TypeToken<List<WKContacts?>?>() {}.type
        val list = gson.fromJson<List<WKContacts>>(commonContact, type)
        wearkit.contactsAbility
            .setContactsCommon(WKContactsCommon(list))
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Behaves like requestContactsCommon: it blocks, throws on SDK error and returns an empty
     * string for no contacts.
     */
    fun requestContactsEmergency(): String {
        val list = wearkit.contactsAbility
            .requestContactsEmergency()
            .blockingGet()
            .items
        return if (!list.isNullOrEmpty()) {
            gson.toJson(list)
        } else ""
    }

    /**
     * Same flow as setContactsCommon, but the list is wrapped in WKContactsEmergency with its
     * first argument always true.
     */
    fun setEmergencyContacts(emergencyContact: String) {
        val type = object : TypeToken<List<WKContacts>>() {}.type
        val list = gson.fromJson<List<WKContacts>>(emergencyContact, type)
        wearkit.contactsAbility
            .setContactsEmergency(WKContactsEmergency(true, list))
            .onErrorComplete()
            .subscribe()
    }

    fun isSupportDial(): Boolean {
        return wearkit.dialAbility.compat.isSupport
    }

    /**
     * Blocking call; an empty dial list gives an empty string instead of "[]".
     */
    fun requestDials(): String {
        val list = wearkit.dialAbility
            .requestDials()
            .blockingGet()
        if (list.isEmpty()) return ""
        return gson.toJson(list)
    }

    /**
     * True only when the music ability is supported and also supports requests.
     */
    val isSupportSongPush
        get() = with(wearkit.musicAbility.compat) {
            isSupport && isSupportRequest
        }

    /**
     * Each song's path is turned into a file Uri and added one at a time, in list order.
     * concatMapDelayError keeps going after a failed file and raises the error only at the end,
     * where onErrorComplete swallows it.
     */
    fun songPush(songJson: String) {
        val type = object : TypeToken<List<SongInfo?>?>() {}.type
        val songs: List<SongInfo> = gson.fromJson(songJson, type)
        Observable.fromIterable(songs)
            .concatMapDelayError { wearkit.musicAbility.addFile(Uri.fromFile(File(it.path)), it.name) }
            .onErrorComplete().subscribe()
    }

    /**
     * Levels 0 to 3 map to info, debug, warn and error; any other level is dropped without
     * logging.
     */
    fun writeLog(tag: String, log: String, level: Int) {
        when (level) {
            0 -> Timber.tag(tag).i(log)
            1 -> Timber.tag(tag).d(log)
            2 -> Timber.tag(tag).w(log)
            3 -> Timber.tag(tag).e(log)
        }
    }

    /**
     * Uses longVersionCode on API 28 and above and the int versionCode below that. A
     * NameNotFoundException gives an empty string.
     */
    fun getAppInfo(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val packageName = packageInfo.packageName
            val versionName = packageInfo.versionName
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            gson.toJson(AIBudsInfo(packageName, versionName!!, versionCode.toString()))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }


    /**
     * The same PublishSubject is given to parser, so bytes the parser pushes reach these
     * subscribers. A late subscriber misses bytes emitted before it subscribed.
     */
    fun receiveAiInitData(): Observable<ByteArray> {
        return subject
    }

    /**
     * Holds the last cloud resources Single, built with cache() so all subscribers share one
     * request and its result.
     */
    internal var resourcesCache: Single<String>? = null
    /**
     * A device's model and shape joined by "/", for example "M1/round". The cache is used only
     * while this key matches.
     */
    internal var resourcesCacheKey: String? = null
    /**
     * Wall-clock time at which resourcesCache was stored; the TTL is measured from here.
     */
    internal var resourcesCacheAt = 0L
    /**
     * 10 × 60 × 1000 = 600000 ms, that is ten minutes.
     */
    private const val RESOURCES_CACHE_TTL_MS = 10 * 60 * 1000L

    /**
     * The JSON, or the error text, is delivered to the channel on the main thread.
     */
    fun requestResources(result: MethodChannel.Result) {
        resourcesJson()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(it)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    /**
     * Synchronized so concurrent callers cannot both miss the cache and start two downloads.
     */
    @Synchronized
    private fun resourcesJson(): Single<String> {
        // If device info cannot be read, the key is an empty string, which still works as a cache
        // key.
        val key = runCatching {
            val info = wearkit.deviceAbility.deviceInfo
            "${info.model}/${info.shape}"
        }.getOrDefault("")
        // Reused only for the same device key and while younger than the TTL. A Single stored at t
        // = 0 is reused at t = 599999 ms but rebuilt at t = 600000 ms. Because cache() also
        // replays a failure, a failed request keeps failing until the key changes or the TTL runs
        // out.
        resourcesCache?.takeIf {
            key == resourcesCacheKey && System.currentTimeMillis() - resourcesCacheAt < RESOURCES_CACHE_TTL_MS
        }?.let { return it }
        // The cloud request runs on the io scheduler. Each resource is then passed through
        // cachedTemplate, so remote templates are downloaded once and returned as local file Uris
        // with their sizes.
        return wearkit.dialStyleAbility.requestCloudDialStyleResources()
            .subscribeOn(Schedulers.io())
            .flatMap { style ->
                Single.fromCallable {
                    // 远程模板先缓存到本地，回传本地 uri
                    val toMap = { res: WKResources ->
                        val local = cachedTemplate(res)
                        mapOf("uri" to local.uri.toString(), "size" to local.size)
                    }
                    // The cover lists stay lists. The style and position maps are keyed by index
                    // turned into a string, since JSON object keys must be strings; index 3
                    // becomes "3".
                    mapOf(
                        "cover" to style.cover.map(toMap),
                        "styleCover" to style.styleCovers.map { (index, covers) ->
                            index.toString() to covers.map(toMap)
                        }.toMap(),
                        "posCover" to style.positionCovers.map { (index, covers) ->
                            index.toString() to covers.map(toMap)
                        }.toMap(),
                    )
                }
            }
            .map { resources ->
                gson.toJson(resources)
            }
            .doOnError { Log.e("requestResources", it.stackTraceToString()) }
            .cache()
            .also {
                // Stored together under the method lock, so cache, key and timestamp always
                // describe the same request.
                resourcesCache = it
                resourcesCacheKey = key
                resourcesCacheAt = System.currentTimeMillis()
            }
    }

    /**
     * Non-http(s) Uris are returned unchanged, and so is every template when the application is
     * not yet available.
     */
    internal fun cachedTemplate(template: WKResources): WKResources {
        if (!(template.uri.scheme.equals("http", true) || template.uri.scheme.equals("https", true))) return template
        val app = MyApplication.application ?: return template
        // Downloads live under the app cache dir, so the system may remove them; a missing file is
        // simply downloaded again.
        val dir = File(app.cacheDir, "dial_templates").apply { mkdirs() }
        // The name joins the unsigned hash of the full URL with its last path segment. A hash of
        // -1 and "bg.png" give "4294967295_bg.png", which keeps names non-negative and tells apart
        // URLs that share a last segment.
        val name = "${template.uri.toString().hashCode().toUInt()}_${template.uri.lastPathSegment}"
        val file = File(dir, name)
        // An existing non-empty file is reused without checking the server again. A missing file
        // has length 0, so it is downloaded.
        if (file.length() <= 0) {
            // Data goes to a .tmp file and is renamed only when complete, so a partial download
            // never appears under the final name.
            val tmp = File("${file.path}.tmp")
            val ok = runCatching {
                val connection = (URL(template.uri.toString()).openConnection() as HttpURLConnection).apply {
                    // A 15 s connect timeout and a 30 s read timeout; a timeout throws inside
                    // runCatching and counts as a failure.
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                connection.inputStream.use { input ->
                    tmp.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // The length check is skipped when the server sends no length (-1). Otherwise a
                // short file, such as 900 of 1000 bytes, fails, and so does a failed rename.
                val expected = connection.contentLengthLong
                (expected <= 0L || tmp.length() == expected) && tmp.renameTo(file)
            }.onFailure { error ->
                Log.w("requestResources", "template cache fail ${template.uri}", error)
            }.getOrDefault(false)
            // On failure the partial tmp file is removed and the original remote template is
            // returned, so the caller still gets a usable, though remote, Uri.
            if (!ok) {
                Log.w("requestResources", "template cache fail ${template.uri} tmpLen=${tmp.length()}")
                tmp.delete()
                return template
            }
            Log.i("requestResources", "template cached ${template.uri} -> ${file.path} len=${file.length()}")
        }
        // Returns the local file Uri with its size on disk, which is what requestResources puts
        // into its JSON.
        return WKResources(Uri.fromFile(file), file.length())
    }

    /**
     * At most one create or install job is kept. Starting a new one disposes the previous one, so
     * progress from an older job stops reaching customDialProgress.
     */
    private var dialCustomDisposable: Disposable? = null

    /**
     * The constraint arrives as JSON and is parsed with the shared Gson. The three indices and the
     * background fill a fresh CreateInput.
     */
    fun createAndInstallDial(constraint: String, styleIndex: Int, positionIndex: Int, backgroundUri: Uri) {
        val dialStyleConstraint = gson.fromJson(constraint, WKDialStyleConstraint::class.java)
        val input = WKDialStyleAbility.CreateInput().apply {
            this.styleIndex = styleIndex
            this.positionIndex = positionIndex
            this.backgroundUri = backgroundUri
        }
        // The previous job is cancelled before the new one starts, so the two jobs never send
        // interleaved progress.
        dialCustomDisposable?.dispose()
        // The created dial file goes straight to install, whose progress values become the
        // stream's items.
        dialCustomDisposable = wearkit.dialStyleAbility
            .createCustom(dialStyleConstraint, input)
            .flatMapObservable {
                wearkit.dialStyleAbility.installCustom(it.dialFile)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Progress 0 is sent as soon as the job is subscribed, before any device work
                // finishes.
                MyApplication.customDialProgress?.success(0)
            }
            .subscribe(
                { progress ->
                    MyApplication.customDialProgress?.success(progress.progress)
                },
                {
                    // Failures here always use the generic "ERROR" code and do not go through
                    // reportInstallFailure.
                    MyApplication.customDialProgress?.error("ERROR", "Error installing dial", it.message)
                }
            )
    }

    /**
     * Path: parse the DTO, get the constraint, build the input for the wallpaper kind, apply the
     * quality, then create and install.
     */
    fun createCustomDialAndInstall(paramsJson: String) {
        val dto = gson.fromJson(paramsJson, CreateCustomDialDto::class.java)
        Log.i(
            "WallpaperPush",
            "native.create.start kind=${dto.wallpaperKind} workId=${dto.workId} uris=${dto.mediaUris?.size ?: 0} durationMs=${dto.video?.durationMs} trimStartMs=${dto.video?.trimStartMs} carouselIntervalMs=${dto.carousel?.playIntervalMs} quality=${dto.quality} firstUri=${dto.mediaUris?.firstOrNull().orEmpty()}",
        )
        // When the constraint is missing, parseConstraintOrFail has already posted -1, so this
        // branch only logs and returns.
        val dialStyleConstraint = parseConstraintOrFail(dto) ?: run {
            Log.e("WallpaperPush", "native.create.constraint_null kind=${dto.wallpaperKind}")
            return
        }
        val input = buildCreateInput(dto)
        // An unknown kind or missing media yields null. The listener gets -1 on the UI thread, and
        // nothing is sent to the device.
        if (input == null) {
            Log.e("WallpaperPush", "native.create.input_null kind=${dto.wallpaperKind} uris=${dto.mediaUris?.size ?: 0}")
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }
        // Quality is set after the input is built, so it overrides whatever the kind-specific
        // builder left in it.
        applyQuality(input, dto.quality)
        Log.i("WallpaperPush", "native.create.subscribe kind=${dto.wallpaperKind} quality=${dto.quality}")
        subscribeCreateAndInstall(dialStyleConstraint, input)
    }

    /**
     * 弹幕表盘：由 [DanMuDialMapper] 根据参数 JSON 构建 CreateInput，再创建并安装。
     */
    fun createCustomDanMuDialAndInstall(paramsJson: String) {
        // The DTO is read only for the constraint, quality and log fields. The input itself is
        // built by DanMuDialMapper from the raw params JSON.
        val dto = gson.fromJson(paramsJson, CreateDanMuDialDto::class.java)
        Log.i("WallpaperPush", "native.danmu.create.start workId=${dto.workId} items=${dto.items?.size ?: 0} quality=${dto.quality}")
        val constraintJson = dto.dialStyleConstraintJson
        // A missing or empty constraint reports -1 on the UI thread and stops before any parsing.
        if (constraintJson.isNullOrEmpty()) {
            Log.e("WallpaperPush", "native.danmu.constraint_null")
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }
        val constraint = gson.fromJson(constraintJson, WKDialStyleConstraint::class.java)
        val input = DanMuDialMapper.buildInputFromJson(paramsJson)
        // A null input from the mapper is reported the same way, as -1 on the UI thread.
        if (input == null) {
            Log.e("WallpaperPush", "native.danmu.input_null items=${dto.items?.size ?: 0}")
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }
        applyQuality(input, dto.quality)
        subscribeCreateAndInstall(constraint, input)
    }

    /** 返回设备支持的清晰度层级名称。 */
    fun getDialQualityLevels(): List<String> {
        // Returns the enum names, which are the same strings parseQuality accepts back.
        return wearkit.dialStyleAbility.getCompat().qualityLevels.map { it.name }
    }

    /**
     * 把当前创建参数按设备支持的各档清晰度打包成 .bin（不安装），
     * 与设备剩余空间一起回调给 Flutter；失败回调 error。
     */
    fun packageCustomDial(paramsJson: String, result: MethodChannel.Result) {
        // Answers the channel once: either an error or a map of free device space plus one packed
        // option per quality level.
        val dto = gson.fromJson(paramsJson, CreateCustomDialDto::class.java)
        val constraintJson = dto.dialStyleConstraintJson
        if (constraintJson.isNullOrEmpty()) {
            result.error("-1", "missing dialStyleConstraintJson", null)
            return
        }
        val constraint = gson.fromJson(constraintJson, WKDialStyleConstraint::class.java)
        val input = buildCreateInput(dto)
        if (input == null) {
            result.error("-1", "invalid create input", null)
            return
        }
        val compat = wearkit.dialStyleAbility.getCompat()
        // A device that lists no levels is still offered one SD package.
        val levels = compat.qualityLevels.ifEmpty { listOf(WKDialQuality.SD) }
        // 设备空间查询与各档打包并行执行，合并后一次回调
        val spaceSingle = wearkit.dialAbility.requestSpaces().subscribeOn(Schedulers.io())
        // The space query and the packing are both subscribed on io, so they run in parallel, and
        // zip waits for both. If either fails, the whole call fails.
        val packSingle = packAllQualities(constraint, input, levels).subscribeOn(Schedulers.io())
        Single.zip(spaceSingle, packSingle) { space, outs ->
            // The device's first dial space is where the custom dial goes.
            val remain = space.firstOrNull()?.free ?: 0L
            // Options keep the order of levels, because packAllQualities packs the levels one
            // after another.
            mapOf("remainSpaceBytes" to remain, "options" to outs.map { (q, o) ->
                packedOption(q, o)
            })
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ payload -> result.success(payload) },
                { t -> result.error("-1", t.message ?: t.toString(), null) })
    }

    /**
     * 把已打包好的 .bin 直接安装到设备，不再重新渲染。
     */
    fun installPackagedCustomDial(dialPath: String) {
        // A missing file is reported as -1 on the UI thread, and no install starts.
        val dialFile = File(dialPath)
        if (!dialFile.exists()) {
            ThreadUtils.runOnUiThread { MyApplication.customDialProgress?.success(-1) }
            return
        }
        // Same single-job rule as the other dial flows: any running create or install is cancelled
        // first.
        dialCustomDisposable?.dispose()
        // Errors are logged and reported as a plain -1; unlike subscribeCreateAndInstall, this
        // path does not send the storage-specific code.
        dialCustomDisposable = wearkit.dialStyleAbility.installCustom(dialFile)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ progress ->
                MyApplication.customDialProgress?.success(progress.progress)
            }, { err ->
                Log.e("WallpaperPush", "installPackagedCustomDial error=$err")
                ThreadUtils.runOnUiThread { MyApplication.customDialProgress?.success(-1) }
            })
    }

    /**
     * 本地化素材后按 [levels] 顺序逐档打包，回调 (quality, output) 列表。
     */
    internal fun packAllQualities(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
        levels: List<WKDialQuality>,
    ): Single<List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>>> {
        // Without an application context, the Single fails at once with IllegalStateException.
        val app = MyApplication.application
            ?: return Single.error(IllegalStateException("application context null"))
        // The media is localized once, then each level is created in turn with concatMapSingle, so
        // results come in levels order. Any failed level fails the whole list.
        return DialCreateLocalize.make(app, constraint, input).flatMap { localized ->
            Observable.fromIterable(levels)
                .concatMapSingle { level ->
                    wearkit.dialStyleAbility
                        .createCustom(localized.constraint, copyLocalizedInput(localized.input, level))
                        .map { output -> level to output }
                }
                .toList()
        }
    }

    /** 复制 [src] 的全部参数，仅替换 quality。 */
    internal fun copyLocalizedInput(
        src: WKDialStyleAbility.CreateInput, quality: WKDialQuality,
    ): WKDialStyleAbility.CreateInput {
        // Scalar fields are copied, but list, Uri and Rect values are shared by reference between
        // the source and the copy.
        return WKDialStyleAbility.CreateInput().apply {
            styleIndex = src.styleIndex
            positionIndex = src.positionIndex
            colorTint = src.colorTint
            backgroundUri = src.backgroundUri
            videoRect = src.videoRect
            videoOffsetMillis = src.videoOffsetMillis
            videoDurationMillis = src.videoDurationMillis
            inputs = src.inputs
            danMuConfig = src.danMuConfig
            multiplePlayIntervalMillis = src.multiplePlayIntervalMillis
            customDialId = src.customDialId
            this.quality = quality
            outputDialFile = src.outputDialFile
            outputPreviewFile = src.outputPreviewFile
        }
    }

    /** 单档打包结果给 Flutter 侧的编码（quality/sizeBytes/dialPath）。 */
    internal fun packedOption(level: WKDialQuality, output: WKDialStyleAbility.CreateOutput): Map<String, Any> =
        mapOf("quality" to level.name, "sizeBytes" to output.dialFile.length(), "dialPath" to output.dialFile.absolutePath)

    /** 创建或安装表盘失败时回调 Flutter 侧。 */
    internal fun reportInstallFailure(err: Throwable) {
        // Transfer error code 2 is treated as the storage case: progress -2 first, then an error
        // with code "2" and "DEVICE_STORAGE". Every other failure sends -1 first, then an error.
        // For transfer exceptions that error carries their code and message, and otherwise the
        // generic "ERROR".
        if (err is WKFileTransferException && err.errorCode == 2) {
            Log.w("WallpaperPush", "native.outcome.storage code=${err.errorCode}")
            MyApplication.customDialProgress?.success(PROGRESS_DEVICE_STORAGE)
            MyApplication.customDialProgress?.error(
                "2", "DEVICE_STORAGE", err.message
            )
        } else {
            MyApplication.customDialProgress?.success(-1)
            if (err is WKFileTransferException) {
                Log.e("WallpaperPush", "native.outcome.fail code=${err.errorCode} msg=${err.message}")
                MyApplication.customDialProgress?.error(err.errorCode.toString(), err.message.toString(), err.message.toString())
            } else {
                Log.e("WallpaperPush", "native.outcome.fail err=$err")
                MyApplication.customDialProgress?.error("ERROR", "Error installing dial", err.message)
            }
        }
    }

    /**
     * Posts -1 on the UI thread itself when the constraint JSON is null or empty, so its caller
     * only has to return.
     */
    private fun parseConstraintOrFail(dto: CreateCustomDialDto): WKDialStyleConstraint? {
        val constraintJson = dto.dialStyleConstraintJson
        if (constraintJson.isNullOrEmpty()) {
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return null
        }
        return gson.fromJson(constraintJson, WKDialStyleConstraint::class.java)
    }

    /** 空值、"HIGH" 或无法识别的取值都按 SD 处理。 */
    private fun parseQuality(raw: String?): WKDialQuality {
        if (raw.isNullOrBlank()) return WKDialQuality.SD
        if (raw == "HIGH") return WKDialQuality.SD
        // valueOf matches names exactly and case-sensitively. It throws for unknown names, and the
        // throw is caught here and replaced by SD.
        return runCatching { WKDialQuality.valueOf(raw) }.getOrDefault(WKDialQuality.SD)
    }

    /**
     * Changes the given input in place.
     */
    private fun applyQuality(input: WKDialStyleAbility.CreateInput, quality: String?) {
        input.quality = parseQuality(quality)
    }

    /**
     * "gif" and "custom" share the single-background builder. Any other kind, including null,
     * gives null, which the callers report as a failure.
     */
    private fun buildCreateInput(dto: CreateCustomDialDto): WKDialStyleAbility.CreateInput? {
        return when (dto.wallpaperKind) {
            "carousel" -> buildCarouselInput(dto)
            "gif", "custom" -> buildBaseInput(dto)
            "subtitle" -> buildDanMuInput(dto)
            "video" -> buildVideoInput(dto)
            else -> null
        }
    }

    /**
     * The same create-then-install path used by both the wallpaper and the bullet-comment flows,
     * holding one job at a time in dialCustomDisposable.
     */
    private fun subscribeCreateAndInstall(
        dialStyleConstraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
    ) {
        dialCustomDisposable?.dispose()
        // An empty output file is turned into an error before transfer, so it reaches
        // reportInstallFailure as a generic failure.
        dialCustomDisposable = wearkit.dialStyleAbility.createCustom(dialStyleConstraint, input)
            .flatMap { out ->
                // 传输前确认打包产物不为空
                if (out.dialFile.length() > 0L) Single.just(out)
                else Single.error(IllegalStateException("create empty output"))
            }
            .flatMapObservable { out -> wearkit.dialStyleAbility.installCustom(out.dialFile) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ progress ->
                MyApplication.customDialProgress?.success(progress.progress)
            }, { err ->
                reportInstallFailure(err)
            })
    }

    /**
     * Only the first media Uri is used, and it serves as the video background for every variant.
     * With no Uri the method returns null.
     */
    private fun buildVideoInput(dto: CreateCustomDialDto): WKDialStyleAbility.CreateInput? {
        val video = dto.video
        val backgroundUri = dto.mediaUris?.firstOrNull()?.let(Uri::parse) ?: return null
        // The rect is built from x, y, width and height, with missing keys as 0. For example
        // {x:10, y:20, width:100, height:50} becomes Rect(10, 20, 110, 70).
        val videoRect = video?.videoRect?.let {
            Rect(
                it["x"] ?: 0,
                it["y"] ?: 0,
                (it["x"] ?: 0) + (it["width"] ?: 0),
                (it["y"] ?: 0) + (it["height"] ?: 0),
            )
        }
        // One variant per style index; without style indices there is a single variant at style 0
        // and position 0.
        val styleIndices = dto.styleIndex ?: listOf(0)
        val positionIndices = dto.positionIndex ?: listOf(0)

        // 每个样式变体一份 CreateInputCompat，共用同一视频背景
        val perVariantInputs = styleIndices.indices.map { idx ->
            WKDialStyleAbility.CreateInputCompat().apply {
                // Position indices are paired with style indices by index, and a shorter position
                // list falls back to 0. Styles [0, 2] with positions [1] give (0, 1) and (2, 0).
                this.styleIndex = styleIndices.getOrElse(idx) { 0 }
                this.positionIndex = positionIndices.getOrElse(idx) { 0 }
                this.backgroundUri = backgroundUri
                this.videoRect = videoRect
                // Offset and duration are set only when a video section was sent; otherwise they
                // keep the CreateInputCompat defaults.
                if (video != null) {
                    videoOffsetMillis = video.trimStartMs
                }
                if (video != null) {
                    videoDurationMillis = video.durationMs
                }
            }
        }

        // The top-level input carries only the variant list; its own style, position and
        // background stay unset.
        return WKDialStyleAbility.CreateInput().apply {
            inputs = perVariantInputs
        }
    }

    /**
     * Only the first URI and the first style and position index are used, each defaulting to 0
     * when absent.
     */
    private fun buildBaseInput(dto: CreateCustomDialDto): WKDialStyleAbility.CreateInput? {
        val backgroundUri = dto.mediaUris?.firstOrNull()?.let(Uri::parse) ?: return null
        return WKDialStyleAbility.CreateInput.base(
            backgroundUri,
            WKDialStyleAbility.StyleConfig(
                styleIndex = dto.styleIndex?.firstOrNull() ?: 0,
                positionIndex = dto.positionIndex?.firstOrNull() ?: 0,
            ),
        )
    }

    private fun buildDanMuInput(dto: CreateCustomDialDto): WKDialStyleAbility.CreateInput? {
        val backgroundUri = dto.mediaUris?.firstOrNull()?.let(Uri::parse) ?: return null
        // The Long colour is cut to its low 32 bits, so 0xFF336699 becomes the matching ARGB Int.
        // A missing colour gives opaque black.
        val argb: Int = dto.subtitle?.backgroundColor?.toInt() ?: 0xFF000000.toInt()
        // The incoming speed is multiplied by 1000, so 0.05 becomes 50 px/s. A missing speed
        // becomes 0 and then takes the default item below.
        val walkSpeedPxPerSec = (dto.subtitle?.walkSpeed ?: 0f) * 1000f
        Log.d("createCustomDanMu", "uri=${backgroundUri} bg=${Integer.toHexString(argb)} walkSpeedPxPerSec=$walkSpeedPxPerSec")
        // walkSpeed is set only for a finite positive speed. Zero, negative, infinite or NaN values
        // fall back to the default DanMuItem, because NaN fails the <= check.
        val demoItem = if (Math.abs(walkSpeedPxPerSec) <= Float.MAX_VALUE && walkSpeedPxPerSec > 0f) WKDialStyleAbility.DanMuItem(
            imageUri = backgroundUri, walkSpeed = walkSpeedPxPerSec
        ) else WKDialStyleAbility.DanMuItem(imageUri = backgroundUri)
        // The bullet-comment input holds one item made from the first media Uri, with the first
        // style and position indices.
        return WKDialStyleAbility.CreateInput.danMu(
            items = listOf(demoItem),
            style = WKDialStyleAbility.StyleConfig(
                styleIndex = dto.styleIndex?.firstOrNull() ?: 0,
                positionIndex = dto.positionIndex?.firstOrNull() ?: 0,
            ),
            backgroundColor = argb
        )
    }

    /**
     * Every media URI becomes one background. With no URIs there is nothing to show, and null is
     * returned.
     */
    private fun buildCarouselInput(dto: CreateCustomDialDto): WKDialStyleAbility.CreateInput? {
        val uris = dto.mediaUris.orEmpty().map(Uri::parse)
        if (uris.isEmpty()) return null
        // Missing index lists default to zeros of the same length. Shorter lists are padded with 0
        // per position through getOrElse.
        val styleIndices = dto.styleIndex ?: List(uris.size) { 0 }
        val positionIndices = dto.positionIndex ?: List(uris.size) { 0 }
        val styleConfigs = uris.indices.map { idx ->
            WKDialStyleAbility.StyleConfig(
                styleIndex = styleIndices.getOrElse(idx) { 0 },
                positionIndex = positionIndices.getOrElse(idx) { 0 },
            )
        }
        // The play interval is narrowed to Int and negative values are raised to 0, so 3000 stays
        // 3000 and -5 becomes 0. A missing carousel section also gives 0.
        return WKDialStyleAbility.CreateInput.multiple(
            uris,
            styleConfigs,
            dto.carousel?.playIntervalMs?.toInt()?.coerceAtLeast(0) ?: 0,
        )
    }

    /**
     * This and the next few capability checks read the dial style compat data without a device
     * request.
     */
    fun isSupportVideoBackground(): Boolean {
        return wearkit.dialStyleAbility.getCompat().isSupportVideoBackground
    }

    fun isSupportCarouselDial(): Boolean {
        return wearkit.dialStyleAbility.getCompat().isSupportMultipleBackground
    }

    fun isSupportDanMuBackground(): Boolean {
        val support = wearkit.dialStyleAbility.getCompat().isSupportDanMuBackground
        Log.d("DialCapability", "isSupportDanMuBackground=$support")
        return support
    }

    fun isSupportCustomDialStyle(): Boolean {
        return wearkit.dialStyleAbility.getCompat().isSupport
    }

    /**
     * The compat video duration widened to Long; its unit comes from the SDK.
     */
    fun getVideoDialDuration(): Long {
        return wearkit.dialStyleAbility.getCompat().videoDuration.toLong()
    }

    /**
     * The space request runs on io, and the answer reaches the channel on the main thread.
     */
    fun getDialFree(result: MethodChannel.Result) {
        wearkit
            .dialAbility
            .requestSpaces()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { spaces ->
                    // The free bytes of the device's first dial space; 0 without one.
                    result.success(spaces.firstOrNull()?.free ?: 0L)
                },
                {
                    result.error("-1", it.toString(), it.toString())
                },
            )
    }

    /**
     * Like the other earphone calls below, it answers "not fcSDK" when the connected SDK is not an
     * FcSDK. Otherwise it replies on the main thread with the value or the error text.
     */
    fun requestEQCode(result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .getEQCode()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(it)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    /**
     * On success the channel gets true rather than the SDK's result.
     */
    fun setEQCode(code: Int, result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .setEQCode(code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(true)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun observeEQCode(): Observable<Int> {
        // Without an FcSDK the stream emits -1 once and completes, instead of failing.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.observeEQCode() ?: Observable.just(-1)
    }

    fun requestNoiseReductionMode(result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .getNoiseReductionMode()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(it)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun setNoiseReductionMode(mode: Int, result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .setNoiseReductionMode(mode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(true)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    /**
     * The request is limited to 8 seconds, and a timeout reaches the channel as an error. Success
     * is logged with a plain Gson but answered with the shared one.
     */
    fun getEarphoneBluetoothInfo(result: MethodChannel.Result) {
        Timber.tag("DeviceManager").d("=== getEarphoneBluetoothInfo not fcSDK === ")
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            Timber.tag("DeviceManager").d("=== getEarphoneBluetoothInfo not fcSDK === ")
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .getEarphoneBluetoothInfo()
            .timeout(8, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { info ->
                Timber.tag("DeviceManager").d(
                    "getEarphoneBluetoothInfo success: ${Gson().toJson(info)}"
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(gson.toJson(it))
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun observeNoiseReductionMode(): Observable<Int> {
        // The same -1 fallback as observeEQCode.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.observeNoiseReductionMode() ?: Observable.just(-1)
    }

    fun requestLowDelayMode(result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .getLowDelayMode()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(it)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun setLowDelayMode(mode: Int, result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .setLowDelayMode(mode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(true)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun observeLowDelayMode(): Observable<Int> {
        // The same -1 fallback as observeEQCode.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.observeLowDelayMode() ?: Observable.just(-1)
    }

    fun getEarphoneStateInfo(result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .getEarphoneInfo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(gson.toJson(it))
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun observeEarphoneStateInfo(): Observable<String> {
        // Each state is encoded as JSON; without an FcSDK a single empty string is emitted.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.observeEarphoneStateInfo()?.map {
            gson.toJson(it)
        } ?: Observable.just("")
    }

    fun getEarphoneVersionInfo(result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .getEarphoneVersionInfo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(it)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    /**
     * isLeft picks the earbud, and isStart begins or stops the search. The channel gets true on
     * success.
     */
    fun findEarphone(isStart: Boolean, isLeft: Boolean, result: MethodChannel.Result) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result.error("-1", "not fcSDK", null)
            return
        }
        sdk.earphoneAbility
            .findEarphone(isStart, isLeft)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result.success(true)
            }, {
                result.error("-1", it.toString(), it.toString())
            })
    }

    fun observeFindEarphoneState(): Observable<Int> {
        // The same -1 fallback as observeEQCode.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.observeFindEarphoneState() ?: Observable.just(-1)
    }

    /**
     * result is optional. Calls without one still send the state but report nothing back.
     */
    fun sendAIChatState(state: Int, result: MethodChannel.Result? = null) {
        val sdk = wearkit.rawSDK as? FcSDK
        if (sdk == null) {
            result?.error("-1", "not fcSDK", null)
            return
        }
        val speechSession = wearkit.speechAiAbility.session
        // When a speech session is active, or the app side supports the CHAT scene, the state goes
        // through the session instead. The direct send is skipped and 0 is still reported as
        // success.
        if (speechSession.activeSession() != null || speechSession.isSupportAppScene(WKSpeechSession.Scene.CHAT)) {
            Timber.tag("DeviceManager").d("sendAIChatState skipped, speech session mode: %s", state)
            result?.success(0)
            return
        }
        sdk.earphoneAbility
            .setAIChatState(state)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                result?.success(0)
            }, {
                result?.error("-1", it.toString(), it.toString())
            })
    }

    fun sendAIChatText(dialogId: Int, isAsr: Boolean, text: String, isComplete: Boolean) {
        // The checks run from cheapest to the stateful deduper: nothing is sent while no chat
        // session is open, for blank text, when text is unsupported, or for text the deduper has
        // already passed.
        if (!fcChatSessionOpen) return
        if (text.isBlank()) return
        val chat = wearkit.speechAiAbility.chat
        if (!chat.isSupportText) return
        if (!aiChatTextDeduper.shouldSend(dialogId, isAsr, text, isComplete)) return

        // ASR text is sent as the user's question and other text as the answer.
        val type = if (isAsr) "question" else "answer"
        Timber.tag("DeviceManager").d(
            "send ai chat %s text dialogId=%d isComplete=%s length=%d",
            type,
            dialogId,
            isComplete,
            text.length,
        )
        val send = if (isAsr) {
            chat.sendTextQuestion(text, isComplete)
        } else {
            chat.sendTextAnswer(text, isComplete)
        }
        // Send errors are only logged, and the caller gets no result.
        send.subscribe({
        }, {
            Timber.tag("DeviceManager").d("send ai chat %s text error: %s", type, it.toString())
        })
    }

    fun observeAIChatState(): Observable<Int> {
        // Unlike the other observe methods, this one never emits and never completes when there is
        // no FcSDK.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.observeAIChatState() ?: Observable.never()
    }

    /**
     * Internal holders for the speech-related subscriptions that the connector-state handling sets
     * up and lets go.
     */
    internal var deviceSessionDisposable: Disposable? = null

    internal var speechMessageDisposable: Disposable? = null

    internal var aiChatStateDisposable: Disposable? = null

    internal var aiChatResultDisposable: Disposable? = null

    //语音会话 start
    private val deviceAiRecordStateSubject: PublishSubject<Int> = PublishSubject.create()

    /**
     * Starts as null, so the very first stop (0) is still sent.
     */
    private var lastDeviceAiRecordStateDispatched: Int? = null

    /**
     * Gives out the subject itself, so callers can subscribe to it and can also push into it
     * directly.
     */
    fun getDeviceAiRecordStateSubject(): PublishSubject<Int> {
        return deviceAiRecordStateSubject
    }

    /**
     * Only a stop that follows another stop is dropped; repeated starts pass. The sequence 1, 0,
     * 0, 1, 1 emits 1, 0, 1, 1.
     */
    fun dispatchDeviceAiRecordState(state: Int) {
        if (state == 0 && lastDeviceAiRecordStateDispatched == 0) {
            Timber.tag("DeviceManager").d("duplicate device AI record stop ignored")
            return
        }
        lastDeviceAiRecordStateDispatched = state
        Timber.tag("DeviceManager").i("dispatch device AI record state: %s", state)
        deviceAiRecordStateSubject.onNext(state)
    }

    /** 以权限错误释放挂起的设备录音会话。 */
    fun rejectDeviceRecord(): Boolean {
        return SpeechSessionStore.releasePending(WKSpeechSession.Reason.ERROR_PERMISSION)
    }

    /**
     * Only pending CHAT sessions are released, with reason UNKNOWN, and the onReleased callback
     * clears the open-chat flag.
     */
    fun rejectPendingAIChat(): Boolean {
        return rejectPendingDeviceAIChat(
            releasePendingChat = {
                SpeechSessionStore.releasePending(setOf(WKSpeechSession.Scene.CHAT), WKSpeechSession.Reason.UNKNOWN)
            },
            onReleased = { fcChatSessionOpen = false },
        )
    }

    /**
     * Checks device feature 589 on the FcSDK's config device info.
     */
    internal fun isSpeechSessionSupported(sdk: FcSDK): Boolean {
        return sdk.connector.configFeature().deviceInfo.isSupportFeature(589)
    }

    /**
     * Each accepted scene first stops the background AI flows other than its own, then offers the
     * session to SpeechSessionStore. After that it starts its own flow or state. CHAT and RECORD
     * stop all three flows.
     */
    internal fun handleDeviceSpeechSession(session: WKSpeechSession) {
        Timber.tag("DeviceManager").d("device speech session scene=%s", session.scene.name)
        BajiAiLog.i(
            "device_session",
            "scene=${session.scene.name} action=offer",
            (wearkit.rawSDK as? FcSDK)?.connector?.configFeature()?.deviceInfo?.project,
            wearkit.connector.device?.address,
        )
        when (session.scene) {
            WKSpeechSession.Scene.CHAT -> {
                resetBackgroundAiFlows(ask = true, translate = true, dial = true)
                SpeechSessionStore.offer(session)
                // Opening the chat turns on sendAIChatText, and resetting the deduper keeps text
                // from the previous chat from blocking the new one.
                fcChatSessionOpen = true
                aiChatTextDeduper.reset()
                MyApplication.abMateManager?.repository?.postAIChatState(1)
            }

            WKSpeechSession.Scene.RECORD,
            WKSpeechSession.Scene.CALL_RECORD,
            -> {
                resetBackgroundAiFlows(ask = true, translate = true, dial = true)
                SpeechSessionStore.offer(session)
                // Goes through dispatchDeviceAiRecordState, so it also resets the duplicate-stop
                // memory to 1.
                dispatchDeviceAiRecordState(1)
            }

            WKSpeechSession.Scene.ASK -> {
                resetBackgroundAiFlows(ask = false, translate = true, dial = true)
                SpeechSessionStore.offer(session)
                MyApplication.aiKitManager.askFlowManager.onDeviceAskSession()
            }

            WKSpeechSession.Scene.TRANSLATE -> {
                resetBackgroundAiFlows(ask = true, translate = false, dial = true)
                SpeechSessionStore.offer(session)
                MyApplication.aiKitManager.translateFlowManager.onDeviceTranslateSession()
            }

            WKSpeechSession.Scene.DIAL -> {
                // A DIAL session the app does not accept is released with reason UNKNOWN at once.
                // It is never offered to the store, and no running flow is stopped.
                if (!MyApplication.aiKitManager.acceptsDeviceDialSession) {
                    Timber.tag("DeviceManager").w("device dial session rejected: server AIDIAL disabled")
                    BajiAiLog.w("device_session", "scene=DIAL action=ignore reason=aidial_disabled")
                    session.release(WKSpeechSession.Reason.UNKNOWN)
                    return
                }
                resetBackgroundAiFlows(ask = true, translate = true, dial = false)
                SpeechSessionStore.offer(session)
                MyApplication.aiKitManager.dialFlowManager.onDeviceDialSession()
            }

            else -> {
                Timber.tag("DeviceManager").w("unsupported device speech scene=%s, release", session.scene.name)
                BajiAiLog.w("device_session", "scene=${session.scene.name} action=ignore reason=unsupported")
                // Unlisted scenes are released, so the device is not left waiting on a session
                // nobody handles.
                session.release(WKSpeechSession.Reason.UNKNOWN)
            }
        }
    }

    /**
     * Each flag asks for that flow to be stopped, and a flow is exited only if it is actually
     * running.
     */
    private fun resetBackgroundAiFlows(
        ask: Boolean,
        translate: Boolean,
        dial: Boolean,
    ) {
        val manager = MyApplication.aiKitManager
        if (ask && manager.askFlowManager.isRunning) {
            manager.askFlowManager.onSceneExit()
        }
        if (translate) {
            val translateFlow = manager.translateFlowManager
            // Translate is also exited while only its playback is still active.
            if (translateFlow.isRunning || translateFlow.isPlaybackActive) {
                translateFlow.onSceneExit()
            }
        }
        if (dial && manager.dialFlowManager.isRunning) {
            manager.dialFlowManager.onSceneExit()
        }
    }

    /**
     * Handles the end of a device scene; a null scene or any unlisted one does nothing.
     */
    internal fun handleSpeechSceneExit(scene: WKSpeechSession.Scene?) {
        when (scene) {
            WKSpeechSession.Scene.RECORD,
            WKSpeechSession.Scene.CALL_RECORD,
            -> {
                // A record start that is still pending is aborted first. The stop state is then
                // dispatched, and a duplicate stop is dropped there.
                MyApplication.aiKitManager.abortRecordIfStartPending()
                dispatchDeviceAiRecordState(0)
            }

            WKSpeechSession.Scene.TRANSLATE -> {
                MyApplication.aiKitManager.translateFlowManager.onSceneExit()
            }

            WKSpeechSession.Scene.ASK -> {
                MyApplication.aiKitManager.askFlowManager.onSceneExit()
            }

            WKSpeechSession.Scene.DIAL -> {
                MyApplication.aiKitManager.dialFlowManager.onSceneExit()
            }

            WKSpeechSession.Scene.CHAT -> {
                // The open flag makes CHAT exit and notifyAIChatSessionEnded idempotent, so the
                // chat end is posted at most once per opened chat.
                if (!fcChatSessionOpen) {
                    Timber.tag("DeviceManager").d("scene exit CHAT ignored, chat not open")
                    return
                }
                fcChatSessionOpen = false
                MyApplication.abMateManager?.repository?.postAIChatState(0)
            }

            else -> {
            }
        }
    }

    /**
     * Runs on the main thread. It posts the chat end only while a chat is open, and otherwise just
     * logs.
     */
    fun notifyAIChatSessionEnded() {
        AndroidSchedulers.mainThread().scheduleDirect {
            if (fcChatSessionOpen) {
                fcChatSessionOpen = false
                MyApplication.abMateManager?.repository?.postAIChatState(0)
            } else {
                Timber.tag("DeviceManager").d("chat upstream ended ignored, chat not open")
            }
        }
    }
    //语音会话 end

    fun isSupportOpus(): Boolean {
        // Returns the inverse of isChatUsePhoneMic. For an FcSDK exactly one of the two is true,
        // and without an FcSDK both are false.
        val sdk = wearkit.rawSDK as? FcSDK ?: return false
        return !sdk.connector.configFeature()
            .deviceInfo.isSupportFeature(590)
    }

    fun isChatUsePhoneMic(): Boolean {
        // Checks device feature 590, the same feature whose absence isSupportOpus reports.
        val sdk = wearkit.rawSDK as? FcSDK ?: return false
        return sdk.connector.configFeature().deviceInfo.isSupportFeature(590)
    }

    /**
     * Blocks on the device. It tries the FcSDK serial first and then the PbSDK device info.
     * Failures are logged and the next source is tried, and the result is an empty string when
     * neither gives a non-blank value.
     */
    fun getDeviceSnInfo(): String {
        val rawSDK = wearkit.rawSDK
        try {
            val sdk = rawSDK as? FcSDK
            val deviceSnInfo = sdk?.connector?.specialFeature()?.getDeviceSnInfo()?.blockingGet()?.takeIf { it.isNotBlank() }
            if (!deviceSnInfo.isNullOrBlank()) {
                return deviceSnInfo
            }
        } catch (e: Throwable) {
            Timber.tag("DeviceManager").w(e, "getDeviceSnInfo FcSDK failed")
        }
        try {
            val sdk = rawSDK as? PbSDK
            val serial = sdk?.configGetTest?.getDeviceInfo()?.blockingGet()?.serial?.takeIf { it.isNotBlank() }
            if (!serial.isNullOrBlank()) {
                return serial
            }
        } catch (e: Throwable) {
            Timber.tag("DeviceManager").w(e, "getDeviceSnInfo PbSDK failed")
        }
        return ""
    }

    fun setOfflineSpeechMode(isOpen: Boolean) {
        val sdk = wearkit.rawSDK as? FcSDK
        // Nothing is sent without an FcSDK. The result is subscribed to but not observed.
        sdk?.earphoneAbility?.setOfflineSpeechState(isOpen)?.subscribe()
    }

    fun isSupportSpeechAi(): Boolean {
        return wearkit.speechAiAbility.isSupport()
    }

    /**
     * 按语音会话解析 AI 能力支持，无结果时按项目号兜底，并记录解析日志。
     */
    internal fun getAIAbilitySupport(): AiAbilitySupport {
        // Reading the session may throw; that case is treated like having no session.
        val session = try {
            wearkit.speechAiAbility.session
        } catch (e: Throwable) {
            null
        }
        val sdk = wearkit.rawSDK as? FcSDK
        val project = sdk?.connector?.configFeature()?.deviceInfo?.project
        val address = wearkit.connector.device?.address
        val speechAi = isSupportSpeechAi()
        val sessionNull = session == null
        val resolved = AiSceneGating.resolve(session)
        val final = AiSceneGating.applyProjectFallback(resolved, speechAi, project)
        // Counted as a fallback hit only when the session gave the default AiAbilitySupport and
        // the project fallback changed it.
        val hit = resolved == AiAbilitySupport() && final != resolved
        BajiAiLog.i(
            "ability_support",
            "speechAi=$speechAi sessionNull=$sessionNull resolved=$resolved fallback=${if (hit) "hit" else "miss"} result=$final",
            project,
            address,
        )
        // The result after any project fallback is returned.
        return final
    }

    fun isSupportOfflineSpeech(): Boolean {
        // False when the SDK is not an FcSDK or has no earphone ability.
        return (wearkit.rawSDK as? FcSDK)?.earphoneAbility?.isSupportOfflineSpeech() ?: false
    }

    fun isSupportXMLY(): Boolean {
        val sdk = wearkit.rawSDK as? FcSDK
        // Checks device feature 602; false without an FcSDK.
        return sdk?.connector?.configFeature()?.deviceInfo?.isSupportFeature(602) ?: false
    }

    fun isSupportDialComponent(): Boolean {
        val sdk = wearkit.rawSDK as? FcSDK
        val feature = sdk?.connector?.configFeature()?.deviceInfo ?: return false
        // Needs both feature 285 and feature 294; missing device info gives false.
        return feature.isSupportFeature(285) &&
            feature.isSupportFeature(294)
    }

    /**
     * Created once for the object and shared by parser and receiveAiInitData.
     */
    private val subject: PublishSubject<ByteArray> = PublishSubject.create()

    /**
     * The parser is given the subject, which is how parsed bytes reach receiveAiInitData.
     */
    internal val parser = FcAiInitParser(subject)


    /**
     * Lets the shared Gson write a Uri as its string form and read it back with Uri.parse.
     */
    class UriAdapter : JsonSerializer<Uri>, JsonDeserializer<Uri> {

        override fun serialize(
            src: Uri?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?,
        ): JsonElement {
            return JsonPrimitive(src.toString())
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?,
        ): Uri {
            return Uri.parse(json?.asString)
        }
    }

    /**
     * Parameters of a wallpaper dial request. styleIndex and positionIndex are lists so that
     * carousel and video requests can give one pair per variant, while other kinds use only the
     * first entry.
     */
    private data class CreateCustomDialDto(
        val wallpaperKind: String? = null,
        val workId: String? = null,
        val dialStyleConstraintJson: String? = null,
        val styleIndex: List<Int>? = null,
        val positionIndex: List<Int>? = null,
        val mediaUris: List<String>? = null,
        val video: CustomDialVideoDto? = null,
        val carousel: CustomDialCarouselDto? = null,
        val subtitle: CustomDialSubtitleDto? = null,
        /** 清晰度档位名称，按 [WKDialQuality] 解析。 */
        val quality: String? = null,
    )

    /**
     * Millisecond offset and length of the video clip. videoRect holds the keys x, y, width and
     * height that buildVideoInput turns into a Rect.
     */
    private data class CustomDialVideoDto(
        val durationMs: Long = 0L,
        val trimStartMs: Long = 0L,
        val videoRect: Map<String, Int>? = null,
    )

    /**
     * Only playIntervalMs is read when a carousel input is built.
     */
    private data class CustomDialCarouselDto(
        val intervalLevel: Int = 0,
        val playIntervalMs: Long = 0L,
    )

    /**
     * backgroundColor is ARGB held in a Long and cut to Int when used. walkSpeed is multiplied by
     * 1000 before it reaches the SDK.
     */
    private data class CustomDialSubtitleDto(
        val styleJson: String? = null,
        val backgroundColor: Long? = null,
        val walkSpeed: Float? = null,
    )

    /**
     * Read by createCustomDanMuDialAndInstall only for the constraint, quality and logging; the
     * dial input is built separately from the same JSON.
     */
    private data class CreateDanMuDialDto(
        val workId: String? = null,
        val dialStyleConstraintJson: String? = null,
        val styleIndex: Int? = 0,
        val positionIndex: Int? = 0,
        val quality: String? = null,
        val backgroundColor: Long? = null,
        val items: List<CreateDanMuItemDto>? = null,
    )

    /**
     * One bullet-comment entry as sent in the request; here the items are only counted for
     * logging.
     */
    private data class CreateDanMuItemDto(
        val imageUri: String? = null,
        val imageX: Int? = null,
        val imageY: Int? = null,
        val walkSpeed: Float? = null,
        val animUri: String? = null,
        val animX: Int? = null,
        val animY: Int? = null,
        val ltr: Boolean? = null,
    )
}
