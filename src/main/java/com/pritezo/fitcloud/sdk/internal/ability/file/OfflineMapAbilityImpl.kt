/*
 * Builds offline maps for a connected device and manages the map files stored on it. Space
 * queries, listing, deletion and upload all go to the file client under the MAP file type. A
 * download first asks the device for authorization data over the protocol, then sends those values
 * with the center and radius to a remote merge service. The service returns either a single zip,
 * which is unzipped and repacked as a tar, or a list of tiles, which are downloaded in order into
 * a temporary directory and packed into a tar. setOfflineMap chains a download into a push and
 * deletes the tar when the push ends.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.apis.ability.file.FcLocationMapAbility
import com.pritezo.fitcloud.sdk.exception.FcFileTransferException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcHttpException
import com.pritezo.fitcloud.sdk.exception.FcOperationException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.map.OfflineMapAuthParser
import com.pritezo.fitcloud.sdk.internal.ability.file.map.TarArchiver
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.io.OkHttpUtil
import com.pritezo.wearkit.base.isZhCN
import com.pritezo.wearkit.base.getSystemLocale
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.ZipUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.net.HttpURLConnection

internal class OfflineMapAbilityImpl(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility,
) : FcLocationMapAbility {

    /**
     * The device must report both the file client feature and the offline map feature; each public
     * operation checks this first, and setOfflineMap relies on the check inside
     * downloadOfflineMap.
     */
    override fun isSupport(): Boolean =
        connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TP_FILE_CLIENT) &&
            connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.OFFLINE_MAP)

    override fun requestOfflineMapSpace(): Single<FcDirSpace> {
        if (!isSupport()) {
            return Single.error(FcUnSupportFeatureException())
        }
        return fileClient.getDirSpace(FileType2.MAP)
    }

    override fun listOfflineMap(): Single<List<String>> {
        if (!isSupport()) {
            return Single.error(FcUnSupportFeatureException())
        }
        return fileClient.requestFiles(FileType2.MAP)
    }

    override fun listOfflineMapInfos(): Single<List<FcFileInfo>> {
        if (!isSupport()) {
            return Single.error(FcUnSupportFeatureException())
        }
        return fileClient.listFiles(FileType2.MAP)
    }

    override fun deleteOfflineMap(name: String): Completable {
        if (!isSupport()) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return fileClient.deleteFile2(name, FileType2.MAP)
    }

    override fun setOfflineMap(
        latitude: Double,
        longitude: Double,
        radius: Int,
        fileName: String?,
    ): Observable<Int> {
        // Only the last download emission is used, so the progress this returns comes from the
        // push alone; an empty download fails in lastOrError, and a null result throws at the !!
        // below.
        return downloadOfflineMap(latitude, longitude, radius, null)
            .lastOrError()
            .flatMapObservable { downloaded ->
                val tarFile = downloaded.result!!
                // doFinally removes the temporary tar whether the push completes, fails or is
                // disposed.
                pushOfflineMap(tarFile, fileName).doFinally { tarFile.delete() }
            }
    }

    override fun pushOfflineMap(file: File, fileName: String?): Observable<Int> {
        if (!isSupport()) {
            return Observable.error(FcUnSupportFeatureException())
        }
        // Only names ending in .tar, in any letter case, are accepted.
        if (!file.name.endsWith(".tar", true)) {
            return Observable.error(FcFileTransferException(4))
        }
        // A null or blank name becomes null and goes to addFile2 as null; otherwise the trimmed
        // name goes through FileUtil.changeExtension with tar.
        val newFileName = fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { FileUtil.changeExtension(File(it), "tar")?.name }
        return fileClient.addFile2(file, FileType2.MAP, newFileName)
            .subscribeOn(Schedulers.io())
    }

    override fun downloadOfflineMap(
        latitude: Double,
        longitude: Double,
        radius: Int,
        localFile: File?,
    ): Observable<ProgressResult<File>> {
        if (!isSupport()) {
            return Observable.error(FcUnSupportFeatureException())
        }
        // The center is written longitude first, so latitude 39.9 and longitude 116.4 give
        // "116.4,39.9".
        val params = JSONObject()
            .put("center", "$longitude,$latitude")
            .put("radius", radius)
        return fetchAuthInfo()
            .flatMap { authInfo -> requestUrls(authInfo, params) }
            .flatMapObservable { content ->
                if (content.isZip) {
                    downloadFromUrl(content.urls.first())
                        .subscribeOn(Schedulers.io())
                        .flatMapSingle {
                            val result = it.result
                            if (result != null) {
                                // Only an emission that carries a downloaded file is unzipped; its
                                // progress value is kept and the file is replaced by the tar,
                                // while progress-only emissions pass through unchanged.
                                unzipToTar(result, localFile).map { t -> ProgressResult(it.progress, t) }
                            } else {
                                Single.just(it)
                            }
                        }
                } else {
                    downloadTiles(content.urls, localFile)
                }
            }
    }

    private fun fetchAuthInfo(): Single<OfflineMapAuthParser.AuthInfo> =
        sendSingleResponse(
            connector,
            FcProtocolPacket(8, -74),
            FcProtocolPacket(8, -73),
        ).map { response ->
            val authInfo = try {
                OfflineMapAuthParser.parse(response.keyData)
            } catch (e: IllegalArgumentException) {
                // A parse failure is reported as a format error that carries the raw response.
                throw FcFormatException(response)
            }
            Timber.d(authInfo.toString())
            // Authorization data with no device value is rejected before any network request is
            // made.
            if (!authInfo.hasDevice()) {
                throw FcOperationException(3)
            }
            authInfo
        }

    private data class UrlContent(
        val isZip: Boolean,
        val urls: List<String>,
    )

    private fun requestUrls(authInfo: OfflineMapAuthParser.AuthInfo, params: JSONObject): Single<UrlContent> {
        val context = connector.application
        /**
         * params is changed in place, so the object built in downloadOfflineMap gains these
         * fields; area 0 maps to "mainland" and any other value to "overseas".
         */
        params
            .put("key", authInfo.key)
            .put("licenseid", authInfo.license)
            .put("deviceid", authInfo.device)
            .put("area", if (authInfo.area == 0) "mainland" else "overseas")
            .put("platform", "rtos")
            .put("type", "raster")
            .put("countrycode", if (context.getSystemLocale().isZhCN()) "cn" else "en")
        /**
         * zoom is sent only when it is present and not empty.
         */
        authInfo.zoom?.let {
            if (it.isNotEmpty()) params.put("zoom", it)
        }
        return OkHttpUtil(context, 0).rxGet("https://restapi.amap.com/v5/rtos/offlinemap/merge", params).map { response ->
            val result = parseResponse(response)
            // A missing infocode reads as -1, so it fails just like any value other than 10000,
            // with the full body attached.
            val infoCode = result.optInt("infocode", -1)
            if (infoCode != 10000) {
                throw FcHttpException(HttpURLConnection.HTTP_INTERNAL_ERROR, result.toString())
            }
            val urls = parseUrls(result)
            if (urls.isEmpty()) {
                throw FcHttpException(HttpURLConnection.HTTP_INTERNAL_ERROR, result.toString())
            }
            // The zip path is taken only for exactly one URL whose path ends in .zip; several URLs
            // always go through tile download.
            val isZip = urls.size == 1 && urls.first().isZipUrl()
            UrlContent(isZip, urls)
        }
    }

    private fun downloadFromUrl(url: String): Observable<ProgressResult<File>> {
        // defer creates the downloader only when the stream is subscribed.
        return Observable.defer {
            val context = connector.application
            FileDownloader
                .newInstance(context.externalCacheDir, 30_000L)
                .download(url, null, true, suffix = ".zip")
        }
    }

    private fun unzipToTar(localZip: File, localFile: File?): Single<File> {
        // The extraction directory sits beside localFile, or beside the zip when localFile is
        // null; the timestamp keeps calls from sharing a directory.
        val zipOutDir = File(localFile?.parentFile ?: localZip.parentFile, "offlinemap_${System.currentTimeMillis()}")
        return Single.create<File> { emitter ->
            ZipUtil.unzipFile(localZip, zipOutDir)
            // Only the first entry of the extracted directory is archived; an empty directory ends
            // the Single with a transfer error.
            val dirFile = zipOutDir.listFiles()?.firstOrNull()
            if (dirFile == null || !dirFile.exists()) {
                emitter.tryOnError(FcFileTransferException(3))
                return@create
            }
            // The tar takes localFile's name with a tar extension, or else sits beside the
            // extraction directory as "<dir>.tar", so cleanup of that directory leaves it in
            // place.
            val tarFile = FileUtil.changeExtension(localFile, "tar")
                ?: File(zipOutDir.parentFile, "${zipOutDir.name}.tar")
            TarArchiver.createTarArchive(dirFile, tarFile)
            emitter.onSuccess(tarFile)
        }
            .subscribeOn(Schedulers.io())
            .doFinally {
                // The zip and the extraction directory are removed after success, error or
                // disposal.
                localZip.delete()
                zipOutDir.deleteRecursively()
            }
    }

    private fun downloadTiles(urls: List<String>, localFile: File?): Observable<ProgressResult<File>> {
        val context = connector.application
        // Tiles go into a fresh directory, and the tar is placed beside it so the tar survives the
        // final cleanup.
        val zipOutDir = File(localFile?.parentFile ?: context.externalCacheDir, "offlinemap_${System.currentTimeMillis()}")
        val tarFile = FileUtil.changeExtension(localFile, "tar")
            ?: File(zipOutDir.parentFile, "${zipOutDir.name}.tar")

        val downloader = FileDownloader.newInstance(zipOutDir, 30_000L)
        // The tiles share 99% of the progress, 100 is sent once the tar archive is built
        val finishCount = 99f / urls.size.coerceAtLeast(1)

        return Observable.create<ProgressResult<File>> { emitter ->
            var finishIndex = 0
            val subscribe = Observable.fromIterable(urls)
                .concatMap {
                    // concatMap downloads one tile at a time in list order, each named by the last
                    // path segment of its URL.
                    downloader.download(it, null, true, it.fileNameFromUrl())
                }
                .subscribe({ result ->
                    val progress = finishIndex * finishCount + result.progress * finishCount / 100
                    // Progress is capped at 99 until the tar exists.
                    emitter.onNext(ProgressResult(progress.toInt().coerceAtMost(99)))
                    if (result.progress == 100) finishIndex++
                }, {
                    emitter.tryOnError(it)
                }, {
                    // A missing or empty tile directory ends the stream with a transfer error
                    // instead of an empty tar.
                    val array = if (zipOutDir.exists()) zipOutDir.listFiles() else null
                    if (!array.isNullOrEmpty()) {
                        // Any earlier file at the tar path is removed before the archive is built.
                        tarFile.delete()
                        TarArchiver.createTarArchive(zipOutDir, tarFile)
                        emitter.onNext(ProgressResult(100, tarFile))
                        emitter.onComplete()
                    } else {
                        emitter.tryOnError(FcFileTransferException(3))
                    }
                })
            // Disposing the outer stream also stops the tile downloads.
            emitter.setCancellable { subscribe.dispose() }
        }
            .subscribeOn(Schedulers.io())
            .doFinally { zipOutDir.deleteRecursively() }
    }

    private fun String.isZipUrl(): Boolean {
        return substringBefore('?').lowercase().endsWith(".zip")
    }

    private fun String.fileNameFromUrl(): String {
        return substringBefore('?').substringAfterLast('/')
    }

    private fun parseUrls(result: JSONObject): MutableList<String> {
        // "uris" is preferred over "urls"; with neither key the list is empty, and requestUrls
        // turns that into an error.
        val urlsArray = result.optJSONArray("uris") ?: result.optJSONArray("urls") ?: return mutableListOf()
        val urls = mutableListOf<String>()
        for (i in 0 until urlsArray.length()) {
            val url = urlsArray.getString(i)
            // Every http scheme is upgraded to https before download.
            urls.add(url.replace("http://", "https://"))
        }
        return urls
    }

    private fun parseResponse(response: Response): JSONObject {
        if (!response.isSuccessful) {
            // A status outside 200 to 299 fails with that status code and message.
            throw FcHttpException(response.code, response.message)
        }
        // A missing body becomes an empty string, which the JSONObject constructor rejects with a
        // JSONException.
        val body = response.body?.string() ?: ""
        Timber.i(body)
        return JSONObject(body)
    }

}
