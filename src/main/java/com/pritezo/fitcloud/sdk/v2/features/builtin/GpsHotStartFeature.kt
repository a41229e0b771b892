/*
 * Keeps a watch's GPS hot-start data current over the connector: it answers the watch's location
 * requests and runs an EPO update that sends location, fetches EPO files, merges them into one DFU
 * file, transfers it and waits for the watch to confirm. `update` chains the private steps in a
 * fixed order and reports through `updateState`. Values -1 to -5 are lifecycle states; 0 to 100
 * are progress. The `updating` flag rejects a second update while one is running. Shared
 * preferences hold the time of the last successful update, which gates the once-a-day check.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.annotation.SuppressLint
import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import androidx.annotation.VisibleForTesting
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGpsHotStartException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse

import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import com.pritezo.fitcloud.sdk.v2.features.FcGpsHotStartProvider
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoType
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsTimeInfo
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.fitcloud.sdk.v2.utils.Util
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class GpsHotStartFeature(
    private val application: Application,
    private val connector: FcConnectorImpl,
    private val sharedPreferences: SharedPreferences,
    provider: FcGpsHotStartProvider?
) : FcFeature {

    /**
     * Only the message subscription is disposed here; an update already subscribed by a caller
     * keeps running until that caller disposes it.
     */
    override fun release() {
        connectorSubscription.dispose()
    }

    /**
     * Read again on every location request and every `update` call, so replacing it affects later
     * runs; when null, `DEFAULT_PROVIDER` is used.
     */
    var provider = provider

    /**
     * Lifecycle codes: -1 initial, -2 update subscribed, -3 completed, -4 failed, -5 disposed or
     * watch-progress timeout. Non-negative values are DFU or verify progress.
     */
    private val updateState = BehaviorSubject.createDefault(-1)

    /**
     * 获取更新状态。
     */
    fun observeUpdateState(): Observable<Int> {
        return updateState
    }

    /**
     * Subscribed as soon as the object is built and held until `release`. Each location reply is
     * fire-and-forget, and its errors are dropped by `onErrorComplete`.
     */
    private val connectorSubscription = connector.observeMessages()
        .subscribe {
            // 10005: 手表请求 GPS 定位信息
            if (it.type == FcMessageType.REQUEST_GPS_LOCATION_INFO) {
                setGpsLocation(this.provider ?: DEFAULT_PROVIDER)
                    .onErrorComplete()
                    .subscribe()
            }
        }

    /**
     * Written from Rx callbacks and read on the caller's thread in `update`, so it is volatile.
     */
    @Volatile
    private var updating = false

    /**
     * 请求蓝牙 0 时区的时间以及EPO有效时间。
     */
    @VisibleForTesting
    fun requestGpsTimeInfo(): Single<FcGpsTimeInfo> {
        // The stored EPO time is only reported while a device address is known; otherwise it is 0.
        return requestGpsEpoTime().map { zeroTimeMillis ->
            val epoTime = if (connector.connector.device?.address?.isNotEmpty() == true) {
                getEpoTime()
            } else 0L
            FcGpsTimeInfo(zeroTimeMillis, epoTime)
        }
    }

    /**
     * Called when `update` completes; `checkEpoRequired` reads this value to allow only one
     * non-forced update per day.
     */
    fun saveEpoTime() {
        sharedPreferences.edit().putLong(EPO_TIME_KEY, System.currentTimeMillis()).apply()
    }

    /**
     * Resetting to 0 makes the next non-forced update pass the once-a-day check.
     */
    fun clearEpoTime() {
        sharedPreferences.edit().putLong(EPO_TIME_KEY, 0L).apply()
    }

    /**
     * On GNSS devices nothing is awaited: progress jumps to 100 at subscribe time. `defer` keeps
     * this from happening before the DFU step has finished.
     */
    private fun waitDeviceReady(): Completable {
        return if (isEpo2Feature()) {
            Completable.defer {
                Completable.fromAction { updateState.onNext(100) }
            }
        } else {
            //进度为0时超时1分钟，否则超时10秒
            observeProgress()
                .timeout { value ->
                    if (value == 0) {
                        // With this overload the timeout applies only after an item, so no limit
                        // runs before the first report; after a 0 the next report must come within
                        // 60 s, after any other value within 10 s.
                        Observable.interval(60, TimeUnit.SECONDS)
                    } else {
                        Observable.interval(10, TimeUnit.SECONDS)
                    }
                }
                .takeUntil { value ->
                    value == 101 || value == 0xff
                }
                .map { value ->
                    when (value) {
                        //verify done
                        101 -> {
                            // 101 is the verify-done marker; `takeUntil` passes it through and
                            // then completes the stream.
                            updateState.onNext(100)
                        }
                        //error
                        0xff -> {
                            // 0xff is the watch's error report; thrown inside `map`, it ends the
                            // update with code 8.
                            throw FcGpsHotStartException(8)
                        }
                        else -> {
                            // Watch progress fills the upper half of the bar, e.g. 40 becomes 50 +
                            // 20 = 70.
                            updateState.onNext(50 + value / 2)
                        }
                    }
                    value
                }.mapError {
                    if (it is TimeoutException) {
                        // Code 9 is handled apart in `update`'s error handler, which reports -5
                        // instead of -4.
                        FcGpsHotStartException(9)
                    } else it
                }
                .ignoreElements()
        }
    }

    /**
     * 监听手表端的更新进度。
     */
    private fun observeProgress(): Observable<Int> {
        // 默认进度0
        var lastProgress = 0
        // Progress packets use command 2, key -74, with the value in the first byte read unsigned.
        // A packet with no data repeats the last value, starting at 0. That value lives in this
        // call's closure.
        return connector.observerProtocolPacket()
            .filter { it.cmdId == 0x02.toByte() && it.keyId == (-74).toByte() }
            .map {
                val data = it.keyData
                if (data != null && data.isNotEmpty()) {
                    lastProgress = data[0].toInt().and(0xff)
                }
                lastProgress
            }
    }

    /**
     * 更新GPS EPO
     * @param force 是否强制更新，如果为 true，会跳过以下检查；如果为 false，会进行以下检查
     * - 当天是否已经更新过。
     * - 手表端 GPS EPO 状态是否就绪。
     * - 当前时间与 [FcGpsEpoInfo.currentTime] 的差是否在 2.5-8 天内。
     * - EPO 是否未刷新。
     */
    fun update(force: Boolean): Completable {
        // These two checks run when `update` is called, not on subscription, so their errors reach
        // the caller without changing `updateState`.
        val address = connector.connector.device?.address
        if (address.isNullOrEmpty()) {
            return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_DISCONNECTED))
        }
        if (updating) {
            Timber.tag(LOG_TAG).i("update is updating")
            return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_UPDATING))
        }
        val realProvider = provider ?: DEFAULT_PROVIDER
        // Order: support and daily checks, the watch EPO-ready check, sending location, fetching
        // and checking EPO files, downloading and merging, a second ready check, DFU transfer,
        // then waiting for the watch to verify.
        return checkEpoRequired(address, force)
            .andThen(ensureGpsEpoUp(force))
            .andThen(setGpsLocation(realProvider))
            .andThen(requestEpoFiles(force, realProvider))
            .flatMap { sources ->
                prepareBinFiles(sources, realProvider)
            }
            .flatMap { file ->
                ensureGpsEpoUp(force).andThen(Single.just(file))
            }
            .flatMapCompletable { file ->
                startDfu(file, realProvider)
            }
            .andThen(waitDeviceReady())
            .doOnSubscribe {
                Timber.tag(LOG_TAG).i("update OnSubscribe")
                // The flag is set only once the chain is subscribed.
                updating = true
                updateState.onNext(-2)
            }
            .doOnComplete {
                Timber.tag(LOG_TAG).i("update OnComplete")
                // Only a fully completed update stores the time; failures and disposals leave the
                // previous value.
                saveEpoTime()
                updating = false
                updateState.onNext(-3)
            }
            .doOnDispose {
                Timber.tag(LOG_TAG).i("update OnDispose")
                updating = false
                updateState.onNext(-5)
            }
            .mapError {
                // `mapError` sits before `doOnError`, so the error handler and the caller see the
                // disconnect as `ERROR_DISCONNECTED`.
                if (it is BleDisconnectedException) {
                    FcGpsHotStartException(FcGpsHotStartException.ERROR_DISCONNECTED)
                } else it
            }
            .doOnError {
                Timber.tag(LOG_TAG).w(it, "update OnError")
                updating = false
                if (it is FcGpsHotStartException
                    && it.errorCode == 9
                ) {
                    updateState.onNext(-5)
                } else {
                    updateState.onNext(-4)
                }
            }
    }

    private fun isGpsEpoUp(): Single<Boolean> {
        // Asks with key -80 and expects key -73; a first data byte of 1 means the watch's GPS EPO
        // is ready, and empty data is a format error.
        val requestPacket = FcProtocolPacket(2, -80)
        val responsePacket = FcProtocolPacket(2, -73)
        return connector.sendSingleResponse(requestPacket, responsePacket)
            .map {
                val data = it.keyData
                if (data == null || data.isEmpty()) {
                    throw FcFormatException(it)
                }
                data[0].toInt() == 0x01
            }
    }

    fun isEpoFeature(): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)
    }

    /**
     * This GNSS check picks between two paths throughout the feature: file merge, file-size
     * checks, the update flag and waiting for the watch.
     */
    fun isEpo2Feature(): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GNSS_GPS)
    }

    private fun requestGpsEpoTime(): Single<Long> {
        // Request key -82, reply key -81. The reply holds a GPS week number and seconds into that
        // week, each 4 bytes, converted to Unix milliseconds.
        val requestPacket = FcProtocolPacket(2, -82)
        val responsePacket = FcProtocolPacket(2, -81)
        return connector.sendSingleResponse(requestPacket, responsePacket)
            .map {
                val data = it.keyData
                if (data == null || data.size < 8) {
                    throw FcFormatException(it)
                }
                val weeNum = BytesUtil.bytes2Int(data, 0, 4, true)
                val seconds = BytesUtil.bytes2Int(data, 4, 4, true)
                Timber.tag(LOG_TAG).i("last epo time, weekNum:$weeNum seconds:$seconds")
                // Example: week 2000, 0 s gives 2000 × 604800 = 1,209,600,000 s, so
                // 1,209,600,000,000 ms, plus 315,964,800,000 gives 1,525,564,800,000.
                gpsEpochToMillis((weeNum * 604800 + seconds) * 1000L)
            }
    }

    internal fun sendEpoUpdateFlag(flag: Boolean): Completable {
        // Key -75 carries a single byte, 1 for true and 0 for false.
        return PacketSender.send(2, -75, if (flag) byteArrayOf(1) else byteArrayOf(0), connector)
    }

    /**
     * 将以 GPS 纪元（1980-01-06 0 时区）为起点的毫秒数转换为以 1970-01-01 为起点的毫秒数。
     */
    private fun gpsEpochToMillis(time: Long): Long {
        // 315,964,800,000 ms is the span from 1970-01-01 to the GPS epoch 1980-01-06, both UTC.
        return time + 315964800000L
    }

    private fun setGpsInfo(timeZone: Int, lng: Double, lat: Double, rssi: Int): Completable {
        Timber.tag(LOG_TAG).i("set gps info timeZone:%d, lng=%f, lat=%f, signal=%d", timeZone, lng, lat, rssi)

        // The payload is 10 bytes: the time zone plus 12, so negative offsets stay positive (UTC+8
        // sends 20, UTC-5 sends 7); four float bytes from `lng`; four from `lat`; and the signal
        // value as one byte.
        val latArr = BytesUtil.float2Bytes(lng.toFloat())
        val lngArr = BytesUtil.float2Bytes(lat.toFloat())
        val data = byteArrayOf(
            (timeZone + 12).toByte(),
            latArr[0], latArr[1], latArr[2], latArr[3],
            lngArr[0], lngArr[1], lngArr[2], lngArr[3],
            rssi.toByte()
        )
        return PacketSender.send(2, -83, data, connector)
    }

    fun setGpsLocation(location: FcGpsLocationInfo): Completable {
        // `ZONE_OFFSET` leaves out daylight saving, and Long division truncates, so UTC+5:30
        // (19,800,000 ms) sends 5.
        val timeZone =
            (Calendar.getInstance(Locale.getDefault()).get(Calendar.ZONE_OFFSET) / HOUR_MILLIS).toInt()
        return setGpsInfo(timeZone, location.lng, location.lat, location.snrValue)
    }

    /**
     * 通过用户提供的定位信息更新手表端的 GPS 热启信息。
     */
    private fun setGpsLocation(provider: FcGpsHotStartProvider): Completable {
        // A failing or empty provider still sends a packet, with zeros for position and signal, so
        // the watch always gets an answer.
        return provider.requestGpsLocationInfo()
            .onErrorReturnItem(Optional(null))
            .flatMapCompletable { location ->
                val timeZone = (Calendar.getInstance(Locale.getDefault())
                    .get(Calendar.ZONE_OFFSET) / HOUR_MILLIS).toInt()
                val value = location.value
                if (value != null) {
                    setGpsInfo(timeZone, value.lng, value.lat, value.snrValue)
                } else {
                    setGpsInfo(timeZone, 0.0, 0.0, 0)
                }
            }
    }

    /**
     * Same preference as `getEpoTime`; 0 when no update has completed yet.
     */
    private fun getLastEpoTime(): Long {
        return sharedPreferences.getLong(EPO_TIME_KEY, 0L)
    }

    private fun getEpoTime(): Long {
        return sharedPreferences.getLong(EPO_TIME_KEY, 0L)
    }

    /**
     * 检查是否需要更新EPO，否则异常通知
     */
    private fun checkEpoRequired(address: String?, force: Boolean): Completable {
        // 判断是否需要更新星历
        if (connector.featureConfig.deviceInfo.isUnSupportFeature(515)
            && connector.featureConfig.deviceInfo.isUnSupportFeature(544)) {
            Timber.tag(LOG_TAG).w("Not support")
            return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_NOT_SUPPORT))
        }
        if (!force) {
            // 每天仅检查一次
            if (Util.getStartOfDay(System.currentTimeMillis()) <= Util.getStartOfDay(getLastEpoTime())) {
                Timber.tag(LOG_TAG).w("Not necessary:last update < 1 day")
                return Completable.error(FcGpsHotStartException(3))
            }
        }
        return Completable.complete()
    }

    /**
     * 检查手表端的 GPS EPO 状态是否就绪。
     */
    private fun ensureGpsEpoUp(force: Boolean): Completable {
        //ensure gps epo status up
        if (force) {
            // A forced update skips the ready check both times it appears in `update`.
            return Completable.complete()
        }
        return isGpsEpoUp().flatMapCompletable { isGpsEpoUp ->
            if (!isGpsEpoUp) {
                Timber.tag(LOG_TAG).w("Not ready")
                throw FcGpsHotStartException(4)
            }
            Completable.complete()
        }
    }

    /**
     * 从 provider 获取 GPS EPO 文件
     */
    private fun requestEpoFiles(force: Boolean, provider: FcGpsHotStartProvider): Single<List<EpoSource>> {
        // `systemTime` is the watch's last EPO time from `requestGpsEpoTime`, in Unix
        // milliseconds.
        return requestGpsEpoTime().flatMap { systemTime ->
            provider.requestGpsEpoInfo().flatMap { epoInfo ->
                val value = epoInfo.value ?: throw FcGpsHotStartException(6)
                Timber.tag(LOG_TAG).i("epo info:" + epoInfo.value)
                if (!force) {
                    // Skipped when the watch's time is 2.5 to 8 days (216,000,000 to 691,200,000
                    // ms) past the provider's `currentTime`.
                    val deviceValidTime = systemTime - value.currentTime
                    //手表上时间有效性超过2.5天
                    if (deviceValidTime > 2.16E8 && deviceValidTime < 691200000L) {
                        Timber.tag(LOG_TAG).w("Not necessary:device valid > 2.5 day")
                        throw FcGpsHotStartException(3)
                    }
                    //EPO 数据未刷新
                    val epoTime = value.epoTime
                    if (epoTime != null) {
                        // EPO data counts as stale 547,200,000 ms (6 days 8 hours) after
                        // `epoTime`. Example: `epoTime` 6 days before `systemTime` leaves
                        // 547,200,000 − 518,400,000 = 28,800,000 ms, under a day, so the update is
                        // skipped.
                        val epoTimeMillis = epoTime + 547200000L - systemTime
                        if (epoTimeMillis < DAY_MILLIS) {
                            Timber.tag(LOG_TAG).w("Not necessary:epo not refresh")
                            throw FcGpsHotStartException(3)
                        }
                    }
                }
                // At least two files are required, even on a forced update.
                if (value.epoUris.size < 2) {
                    Timber.tag(LOG_TAG).w("Epo files size error")
                    throw FcGpsHotStartException(7)
                }
                val epoTypes = value.epoTypes
                // Types pair with URIs by index; a missing or shorter type list leaves those types
                // null.
                val uriList = value.epoUris.mapIndexed { index, uri ->
                    EpoSource(uri, epoTypes?.getOrNull(index))
                }
                if (isEpo2Feature()) {
                    Single.just(uriList)
                } else {
                    // The flag is true when the watch's EPO time is earlier than the provider's
                    // `currentTime`.
                    sendEpoUpdateFlag(systemTime < value.currentTime).andThen(Single.just(uriList))
                }
            }
        }
    }

    private fun prepareBinFiles(urlSources: List<EpoSource>, provider: FcGpsHotStartProvider): Single<File> {
        // Directory fallback order: provider directory, then app external Downloads, then internal
        // files directory.
        val fileDir = provider.getFileDir() ?: application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: application.filesDir
        val loader = FileDownloader.newInstance(fileDir, 30000)
        // `concatMapSingle` handles sources one at a time and keeps their order for the merge;
        // non-HTTP URIs pass through as they are.
        return Observable.fromIterable(urlSources)
            .concatMapSingle { source ->
                val uri = source.uri
                when (uri.scheme) {
                    "http", "https" -> {
                        downloadFile(fileDir, loader, source)
                    }
                    else -> {
                        Single.just(source)
                    }
                }
            }
            .toList()
            .map { sources ->
                val dfuFile = if (isEpo2Feature()) {
                    DfuFileHelper.createGnssEpoDfuFile(application, sources, null, null, isEpoFeature())
                } else {
                    DfuFileHelper.createEpoDfuFile(application, sources.map { it.uri }, null, null)
                }
                // The non-GNSS merged file must be exactly 98,304 bytes, or the update fails with
                // code 7.
                if (!isEpo2Feature() && dfuFile.length() != 98304L) {
                    Timber.tag(LOG_TAG).w("Epo merge result file length error")
                    throw FcGpsHotStartException(7)
                }
                dfuFile
            }
            .subscribeOn(Schedulers.io())
    }

    private fun downloadFile(
        fileDir: File,
        loader: FileDownloader,
        source: EpoSource
    ): Single<EpoSource> {
        val uri = source.uri
        val fileName = loader.getFileName(uri.toString())
        val file = File(fileDir, fileName)
        // A missing file has length 0, so reuse only happens when a complete earlier download of
        // the expected size is already on disk.
        if (!isEpo2Feature() && file.length() == EPO_FILE_SIZE) {
            return Single.just(EpoSource(uri = Uri.fromFile(file), type = source.type))
        }
        // Only the emission at progress 100 is kept; `singleOrError` fails if none arrives.
        return loader.download(uri.toString(), null, true)
            .filter { it.progress == 100 }
            .singleOrError()
            .map { result ->
                if (!isEpo2Feature()) {
                    if (result.result!!.length() != EPO_FILE_SIZE) {
                        Timber.tag(LOG_TAG).w("Epo source file length error")
                        throw FcGpsHotStartException(7)
                    }
                }
                EpoSource(uri = Uri.fromFile(result.result), type = source.type)
            }
    }

    /**
     * 将文件通过DFU传输到手表
     */
    private fun startDfu(file: File, provider: FcGpsHotStartProvider): Completable {
        // The DFU manager is created and subscribed on the main thread.
        return Completable.create { emitter ->
            startDfuWithEmitter(provider, file, emitter)
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    @SuppressLint("CheckResult")
    private fun startDfuWithEmitter(
        provider: FcGpsHotStartProvider,
        file: File,
        emitter: CompletableEmitter
    ) {
        // A new manager per transfer; every exit path disposes the progress subscription and
        // releases it.
        val dfuManager = connector.newDfuManager(provider.getLogEnabled(), provider.getFileDir())
        val progressDisposable = dfuManager.observerStateProgress().subscribe {
            if (it.state == FcDfuManager.DfuState.DFU_ING) {
                // Raw DFU progress, 0 to 100, is forwarded only while in the `DFU_ING` state.
                updateState.onNext(it.progress)
            }
        }
        val disposable = dfuManager.start(FcDfuManager.DfuType.GPS, Uri.fromFile(file), 0).subscribe({
            finishDfu(progressDisposable, dfuManager, emitter)
        }, {
            progressDisposable.dispose()
            dfuManager.release()
            // `tryOnError` drops the error if the emitter was already disposed rather than sending
            // it to the global error handler.
            emitter.tryOnError(it)
        })
        // Disposing the update disposes the DFU start subscription and the progress subscription,
        // and releases the manager.
        emitter.setCancellable {
            // Cleanup only runs while the start subscription is still live.
            if (!disposable.isDisposed) {
                disposable.dispose()
                progressDisposable.dispose()
                dfuManager.release()
            }
        }
    }

    private fun finishDfu(progressDisposable: Disposable, dfuManager: FcDfuManager, emitter: CompletableEmitter) {
        progressDisposable.dispose()
        dfuManager.release()
        // Cleanup happens before completion, so the next step, waiting for the watch, starts with
        // the manager already released.
        emitter.onComplete()
    }

    /**
     * A local file or remote URI with its optional EPO type; downloads swap the URI for the local
     * file and keep the type.
     */
    class EpoSource(
        val uri: Uri,
        val type: FcGpsEpoType?
    )

    companion object {
        private const val LOG_TAG = "GpsHotStartFeature"

        private const val EPO_TIME_KEY = "epo2_"

        private const val HOUR_MILLIS = 60 * 60 * 1000L

        private const val DAY_MILLIS = HOUR_MILLIS * 24

        /**
         * Expected size of each non-GNSS EPO source file; used to reuse cached downloads and to
         * check new ones.
         */
        const val EPO_FILE_SIZE = 48_384L

        /**
         * Returns empty results: location replies become zeros, and `update` fails with code 6 at
         * the EPO-info step.
         */
        val DEFAULT_PROVIDER = object : FcGpsHotStartProvider {
            override fun requestGpsEpoInfo(): Single<Optional<FcGpsEpoInfo>> {
                return Single.just(Optional(null))
            }

            override fun requestGpsLocationInfo(): Single<Optional<FcGpsLocationInfo>> {
                return Single.just(Optional(null))
            }

            override fun getFileDir(): File? = null

            override fun getLogEnabled(): Boolean = false
        }
    }
}
