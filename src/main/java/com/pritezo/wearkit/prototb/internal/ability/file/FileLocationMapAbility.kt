/*
 * Connects phone-side location and map services to the watch over the protobuf connector. It
 * pushes single fixes or a location provider, hands EPO updates and time queries to EpoUpdater,
 * and runs offline-map list, space, push and delete through FileCommands and the OTA manager.
 * Downloading an offline map chains requestAuthInfo, then requestUrls, then one of two branches: a
 * single zip is unpacked and repacked as tar, or loose tiles are fetched and packed as tar.
 * setOfflineMap feeds the final tar into pushOfflineMap and deletes it afterwards. Every
 * offline-map entry point except listOfflineMapInfos first checks compat.isSupportOfflineMap.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoTimeInfo
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.provider.WKEpoFileProvider
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.apis.util.EpoServerHelper
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.getSystemLocale
import com.pritezo.wearkit.base.io.OkHttpUtil
import com.pritezo.wearkit.base.isZhCN
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.ZipUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._LocationInfo
import com.pritezo.wearkit.prototb.internal.pb._OfflineMapAuthInfo
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import com.pritezo.wearkit.prototb.util.TarUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.File

internal class FileLocationMapAbility(
    private val connector: PbConnector,
) : WKLocationMapAbility {

    /**
     * The GPS stream is built with the ability, while EpoUpdater is created only on the first EPO
     * call.
     */
    private val locationSupport = GpsStream(connector)
    private val fileAbility by lazy { EpoUpdater(connector) }

    @Volatile
    private var locationProvider: WKLocationProvider? = null

    private fun fileNameFromUrl(url: String) =
        url.substringBefore('?').substringAfterLast('/')

    // ── Compat ───────────────────────────────────────────────────────────

    override val compat = object : WKLocationMapAbility.Compat {
        // Both flags are re-read from the current device info on every access and are never
        // cached.
        override val isSupportEpo: Boolean get() {
            return PbDeviceAbility.isAbilityFlagSet(
                connector.configFeature.getDeviceInfo().ability,
                36
            )
        }

        override val isSupportOfflineMap: Boolean get() {
            return PbDeviceAbility.isAbilityFlagSet(
                connector.configFeature.getDeviceInfo().ability,
                35
            )
        }
    }

    // ── Online location ──────────────────────────────────────────────────
    override fun setLocation(location: WKLocation): Completable {
        // Coordinates are sent as integer micro-degrees
        val data = _LocationInfo.newBuilder().apply {
            // For example, 31.2304 becomes 31230400; toInt truncates toward zero.
            latitude = (location.lat * 1_000_000).toInt()
            longitude = (location.lng * 1_000_000).toInt()
            snr = location.snr
        }.build()

        val packet = ProtocolPacket(
            cmd = 3,
            key = 16,
            data = data.toByteArray()
        )
        // Send failures and timeouts are swallowed, so callers always see completion.
        return sendPacketWithTimeout(connector, packet).onErrorComplete()
    }

    override fun setLocation(provider: WKLocationProvider?) {
        // An update that is already running keeps the provider value it was given when updateEpo
        // was called.
        this.locationProvider = provider
        locationSupport.setLocationProvider(provider)
    }

    // ── EPO ──────────────────────────────────────────────────────────────
    override fun updateEpo(checkCurrentStatus: Boolean): Observable<Int> {
        // A lambda is passed instead of its result, so the EPO info request runs only when
        // EpoUpdater invokes it.
        return fileAbility.update(
            checkCurrentStatus,
            epoInfoSource = { EpoServerHelper.requestEpoInfo(connector.application, true) },
            locationProvider = locationProvider
        )
    }

    override fun updateEpo(
        checkCurrentStatus: Boolean,
        provider: WKEpoFileProvider
    ): Observable<Int> {
        return fileAbility.update(
            checkCurrentStatus,
            epoInfoSource = { provider.requestEpoInfo(true) },
            locationProvider = locationProvider
        )
    }

    override fun clearEpo(): Completable {
        val packet = ProtocolPacket(
            cmd = 2,
            key = 108
        )
        return sendPacketWithTimeout(connector, packet)
    }

    // ── Offline map file ops ──────────────────────────────────────────────
    override fun listOfflineMapInfos(): Single<List<WKFileInfo>> {
        // Uses the interface's default implementation unchanged.
        return super.listOfflineMapInfos()
    }

    override fun listOfflineMap(): Single<List<String>> {
        if (!compat.isSupportOfflineMap) return Single.error(WKUnsupportedException())

        // Paths such as "map/cityA/1/2.png" and "map/cityA/3.png" both reduce to "cityA", so each
        // top-level map folder appears once.
        return FileCommands.listFiles(connector, path = "map")
            .map { files ->
                files.map { it.path.removePrefix("map/").substringBefore('/') }.distinct()
            }
    }

    override fun requestOfflineMapSpace(): Single<WKDirSpace> {
        if (!compat.isSupportOfflineMap) return Single.error(WKUnsupportedException())

        return FileCommands.getDirSpace(connector, path = "map")
    }

    override fun pushOfflineMap(file: File, name: String?): Observable<Int> {
        if (!compat.isSupportOfflineMap) return Observable.error(WKUnsupportedException())

        val srcName = file.name
        // Only .tar files are accepted, and any other extension fails before a transfer starts.
        if (!srcName.endsWith(".tar", ignoreCase = true)) {
            return Observable.error(WKFileTransferException(WKFileTransferException.ERROR_FILE_FORMAT))
        }

        // " city.v2.zip " becomes "city.v2.tar" and "city" becomes "city.tar". A null or blank
        // name stays null.
        val remoteName = name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { "${it.substringBeforeLast('.')}.tar" }

        return connector.otaManager.transferFile(
            Uri.fromFile(file),
            OtaSendProcess.Type.MAP,
            remoteName
        )
    }

    override fun deleteOfflineMap(name: String): Completable {
        if (!compat.isSupportOfflineMap) return Completable.error(WKUnsupportedException())

        // The name is a folder under map/, in the same form that listOfflineMap returns.
        return FileCommands.deleteFile(connector, "map/$name")
    }

    override fun requestEpoTime(): Single<WKEpoTimeInfo> {
        return fileAbility.requestTimeInfo()
    }

    // ── Internal: request authInfo from device ────────────────────────────
    private fun requestAuthInfo(): Single<_OfflineMapAuthInfo> {
        // Deferred so the support check and the request happen on subscription, not when the
        // method is called.
        return Single.defer {
            if (!compat.isSupportOfflineMap) {
                return@defer Single.error(WKUnsupportedException())
            }

            val req = ProtocolPacket(
                cmd = 2,
                key = 104,
            )

            requestPacket(connector, req)
                .map { resp ->
                    val info = _OfflineMapAuthInfo.parseFrom(resp.data)
                    // A reply with no device id fails here, so requestUrls never sends a blank
                    // deviceid.
                    if (info.device.isNullOrEmpty()) throw WKOperationException(3)
                    info
                }
        }
    }

    // ── Internal: fetch URL list from AMap REST API ───────────────────────
    private fun requestUrls(authInfo: _OfflineMapAuthInfo, body: JSONObject): Single<UrlContent> {
        val context = connector.application
        // The caller's JSONObject is mutated in place. An area of 0 maps to "mainland" and any
        // other value maps to "overseas".
        val params = body.apply {
            put("key", authInfo.key)
            put("licenseid", authInfo.license)
            put("deviceid", authInfo.device)
            put("area", if (authInfo.area == 0) "mainland" else "overseas")
            put("platform", "rtos")
            put("type", "raster")
            // Only a zh-CN system locale yields "cn"; every other locale yields "en".
            put("countrycode", if (context.getSystemLocale().isZhCN()) "cn" else "en")
            if (!authInfo.zoom.isNullOrEmpty()) put("zoom", authInfo.zoom)
        }

        return OkHttpUtil(context, 0)
            .rxGet("https://restapi.amap.com/v5/rtos/offlinemap/merge", params)
            .map { response ->
                val json = parseResponse(response)
                // Success requires infocode to be exactly 10000, and a missing field reads as -1
                // and fails.
                if (json.optInt("infocode", -1) != 10000) {
                    throw WKHttpException(500, json.toString())
                }
                // An empty URL list is also treated as a server error, and the full JSON is
                // carried in the exception.
                val urlList = parseUrlList(json).takeIf { it.isNotEmpty() } ?: throw WKHttpException(
                    500,
                    json.toString()
                )
                // The zip branch is taken only for exactly one URL ending in .zip. Several URLs
                // always go to tile download.
                val isZip = urlList.size == 1 && isFileNameZip(urlList.first())
                UrlContent(isZip, urlList)
            }
    }

    private fun parseResponse(response: Response): JSONObject {
        // A non-2xx status fails with the HTTP code and message before the body is read.
        if (response.isSuccessful.not()) {
            throw WKHttpException(response.code, response.message)
        }
        // A missing body becomes "", which JSONObject rejects with a JSONException.
        val body = response.body?.string() ?: ""
        Timber.i(body)
        return JSONObject(body)
    }

    private fun parseUrlList(json: JSONObject): List<String> {
        val uris = json.optJSONArray("uris") ?: json.optJSONArray("urls") ?: return emptyList()
        return (0 until uris.length()).map { uris.getString(it).replace("http://", "https://") }
    }

    // A URL points to a zip when its path, without the query, ends in .zip
    private fun isFileNameZip(filename: String) =
        filename.substringBefore('?').lowercase().endsWith(".zip")

    // ── Internal: download zip from known URL ────────────────────────────
    private fun downloadZip(url: String): Observable<ProgressResult<File>> = Observable.defer {
        // Deferred so each subscription gets its own downloader writing into the external cache
        // with a .zip suffix.
        val context = connector.application
        val downloader = FileDownloader.newInstance(context.externalCacheDir, 30_000)
        downloader.download(url, null, true, suffix = ".zip")
    }

    // ── Internal: download loose tile files, pack to tar ─────────────────
    private fun downloadTiles(
        urls: List<String>,
        destFile: File?
    ): Observable<ProgressResult<File>> {
        val context = connector.application
        // Scratch files sit beside destFile when one is given, otherwise in the external cache.
        // The timestamp keeps concurrent runs apart.
        val cacheDir = destFile?.parentFile ?: context.externalCacheDir
        val tmpDir = File(cacheDir, "offlinemap_${System.currentTimeMillis()}")

        val downloader = FileDownloader.newInstance(tmpDir, 30_000)
        val tarName = "${tmpDir.name}.tar"
        // The tar is placed outside tmpDir, so it survives the recursive delete in doFinally.
        val tarFile = FileUtil.changeExtension(destFile, "tar") ?: File(tmpDir.parentFile, tarName)
        // Each file gets an equal share of 99, e.g. 4 URLs give 24.75 each. coerceAtLeast avoids
        // dividing by zero for an empty list.
        val perProgress = 99f / urls.size.coerceAtLeast(1)

        return Observable.create { emitter ->
            var done = 0
            // concatMap downloads one file at a time in order, which keeps the done counter in
            // step with the stream.
            val disposable = Observable.fromIterable(urls)
                .concatMap { url ->
                    downloader.download(url, null, true, fileNameFromUrl(url))
                }
                .subscribe(
                    {
                        // With 4 URLs, 2 done and the current file at 50%, 49.5 + 12.375 gives 61.
                        // The value is capped at 99 until the tar exists.
                        val p = perProgress * done + perProgress * it.progress / 100f
                        emitter.onNext(ProgressResult(p.toInt().coerceAtMost(99)))
                        // Incremented after emitting, so a file's 100% tick equals the next file's
                        // starting value.
                        if (it.progress == 100) done++
                    },
                    { emitter.tryOnError(it) },
                    {
                        // If nothing was downloaded, the stream fails with
                        // WKFileTransferException(3) instead of producing an empty tar.
                        if (tmpDir.exists() && tmpDir.listFiles()?.isNotEmpty() == true) {
                            try {
                                // Removes any stale tar at the target before packing.
                                tarFile.delete()
                                TarUtil.compressToTar(tmpDir, tarFile, false)
                            } catch (e: Exception) {
                                // The return skips the 100% emission and completion, so the error
                                // is the stream's only terminal event.
                                emitter.tryOnError(e)
                                return@subscribe
                            }
                            emitter.onNext(ProgressResult(100, tarFile))
                            emitter.onComplete()
                        } else {
                            emitter.tryOnError(WKFileTransferException(3))
                        }
                    }
                )
            // Cancelling the outer stream disposes the chain of downloads.
            emitter.setCancellable { disposable.dispose() }
        }.doFinally {
            // Runs on completion, error or disposal, and clears the loose tiles in every case.
            tmpDir.deleteRecursively()
        }
    }

    // ── Internal: unzip downloaded zip and repack as .tar ────────────────
    private fun unpackToTar(zipFile: File, outputTar: File?): Single<File> {
        val scratchDir = outputTar?.parentFile ?: zipFile.parentFile
        val tmpDir = File(scratchDir, "offlinemap_${System.currentTimeMillis()}")

        return Single.create { emitter ->
            ZipUtil.unzipFile(zipFile, tmpDir)
            // The first entry of the unzipped folder is taken as the map root, and an empty
            // archive fails with code 3.
            val mapRoot = tmpDir.listFiles()?.firstOrNull()
                ?: run {
                    emitter.tryOnError(WKFileTransferException(3))
                    return@create
                }

            if (!mapRoot.exists()) {
                emitter.tryOnError(WKFileTransferException(3))
                return@create
            }

            // The output is named the same way as in downloadTiles: outputTar with a .tar
            // extension, or a sibling of tmpDir.
            val dest =
                FileUtil.changeExtension(outputTar, "tar") ?: File(tmpDir.parentFile, "${tmpDir.name}.tar")
            TarUtil.compressToTar(mapRoot, dest, false)
            emitter.onSuccess(dest)
        }
            .subscribeOn(Schedulers.io())
            .doFinally {
                // The zip is consumed: it is deleted together with the scratch folder on success
                // or failure.
                zipFile.delete()
                tmpDir.deleteRecursively()
            }
    }

    private data class UrlContent(
        val isZipResult: Boolean,
        val urlList: List<String>
    )

    override fun downloadOfflineMap(
        longitude: Double,
        latitude: Double,
        radius: Int,
        destFile: File?
    ): Observable<ProgressResult<File>> {
        if (!compat.isSupportOfflineMap) {
            return Observable.error(WKUnsupportedException())
        }

        val body = JSONObject().apply {
            // The center is sent in latitude-first order.
            put("center", "$latitude,$longitude")
            put("radius", radius)
        }

        return requestAuthInfo()
            .flatMap { authInfo -> requestUrls(authInfo, body) }
            .flatMapObservable { content ->
                if (content.isZipResult) {
                    downloadZip(content.urlList.first())
                        .subscribeOn(Schedulers.io())
                        .flatMapSingle { dp ->
                            val zip = dp.result
                            if (zip != null) {
                                unpackToTar(zip, destFile)
                                    .map { tarFile -> ProgressResult(dp.progress, tarFile) }
                            } else {
                                Single.just(dp)
                            }
                        }
                } else {
                    downloadTiles(content.urlList, destFile)
                }
            }
    }

    override fun setOfflineMap(
        longitude: Double,
        latitude: Double,
        radius: Int,
        name: String?
    ): Observable<Int> {
        // A null destFile puts the tar in the cache. lastOrError takes the final item, which is
        // the one carrying the file, and fails if the download emits nothing.
        return downloadOfflineMap(longitude, latitude, radius, null)
            .lastOrError()
            .flatMapObservable { dp ->
                val tmpFile = dp.result!!
                pushOfflineMap(tmpFile, name)
                    .doFinally {
                        // The temporary tar is removed once the push completes, fails or is
                        // cancelled.
                        tmpFile.delete()
                    }
            }
    }
}
