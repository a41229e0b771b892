/*
 * Adapts the SDK's GPS hot-start (EPO) and offline-map calls to the WKLocationMapAbility
 * interface. An EPO update first installs a hot-start provider that carries an EPO source. It then
 * merges the device's progress and the update result into one Observable. When that stream ends,
 * it puts back a provider that only answers location requests. The volatile locationProvider field
 * is shared state: setLocation(provider) stores it, and the hot-start provider reads it again on
 * each device request. Offline-map calls pass through to rawAbility and only convert results and
 * errors into WK types.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import android.annotation.SuppressLint
import android.app.Application
import com.pritezo.fitcloud.sdk.apis.ability.file.FcLocationMapAbility
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.features.FcGpsHotStartProvider
import com.pritezo.fitcloud.sdk.v2.features.FcSettingsFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoType
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoTimeInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoType
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.provider.WKEpoFileProvider
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.apis.util.EpoServerHelper
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import com.pritezo.wearkit.fitcloud.util.DfuUpgrader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.json.JSONException
import java.io.File

/**
 * 定位相关功能。
 * 1. EPO热启动订阅
 * 2. 离线地图订阅
 */
internal class GpsEpoLocationMapAbility(
    @SuppressLint("StaticFieldLeak")
    private val application: Application,
    private val rawConnector: FcConnector,
    private val rawAbility: FcLocationMapAbility
) : WKLocationMapAbility {

    // 定位提供者
    @Volatile
    private var locationProvider: WKLocationProvider? = null

    /**
     * The same compat object is returned every time, but its properties are recomputed on each
     * read, so they follow the device info currently held by the connector.
     */
    override val compat: WKLocationMapAbility.Compat get() = compatImpl

    private val compatImpl = object : WKLocationMapAbility.Compat {
        override val isSupportEpo: Boolean get() {
            val feature = rawConnector.configFeature().deviceInfo
            // Either flag is enough, so a device that reports only GNSS_GPS still counts as
            // supporting EPO.
            return feature.isSupportFeature(FcDeviceInfo.Feature.GPS_HOT_START) || feature.isSupportFeature(FcDeviceInfo.Feature.GNSS_GPS)
        }

        override val isSupportOfflineMap: Boolean get() {
            return rawAbility.isSupport()
        }
    }

    //================== EPO SECTION ===================

    override fun updateEpo(force: Boolean): Observable<Int> {
        // The lambda is not run here. It runs only when the SDK asks the installed hot-start
        // provider for EPO info during the update.
        return createEpoUpdate(force) {
            EpoServerHelper.requestEpoInfo(application, isEpoSupported())
        }
    }

    override fun updateEpo(force: Boolean, provider: WKEpoFileProvider): Observable<Int> {
        return createEpoUpdate(force) {
            provider.requestEpoInfo(isEpoSupported())
        }
    }

    /**
     * With a null epoSource the provider serves location only, and requestGpsEpoInfo answers with
     * an empty Optional.
     */
    private inner class GpsHotStartProviderImpl(
        internal val epoSource: (() -> Single<Optional<WKEpoFileInfo>>)?
    ) : FcGpsHotStartProvider {

        override fun getFileDir(): File? = null
        override fun getLogEnabled(): Boolean = false

        override fun requestGpsLocationInfo(): Single<Optional<FcGpsLocationInfo>> {
            // The field is read at request time, so a location provider set after this object was
            // installed is still used.
            val provider = locationProvider
            if (provider == null) {
                // Having no provider, a null location inside the result, and a failed request all
                // give an empty Optional, so location problems never fail the SDK's request.
                return Single.just(Optional(null))
            }
            return provider.requestLocation()
                .map {
                    val info = it.value
                    Optional(if (info != null) FcGpsLocationInfo(info.lng, info.lat, info.snr) else null)
                }
                .onErrorReturnItem(Optional(null))
        }

        /**
         * Unlike the location path, errors from epoSource are not caught here and reach the SDK.
         */
        override fun requestGpsEpoInfo(): Single<Optional<FcGpsEpoInfo>> {
            val source = epoSource ?: return Single.just(Optional(null))
            return source().map {
                val info = it.value
                Optional(if (info != null) convertEpoInfo(info) else null)
            }
        }
    }

    /**
     * The current time is taken at conversion, a missing epoTimeMillis becomes 0, and null types
     * stay null instead of becoming an empty list.
     */
    private fun convertEpoInfo(info: WKEpoFileInfo): FcGpsEpoInfo {
        return FcGpsEpoInfo(
            currentTimeMillis = System.currentTimeMillis(),
            epoTimeMillis = info.epoTimeMillis ?: 0L,
            uris = info.uris,
            types = info.types?.map { convertEpoType(it) }
        )
    }

    private fun convertEpoType(type: WKEpoType): FcGpsEpoType {
        // The when has no else branch, so adding a WKEpoType constant breaks compilation until it
        // is mapped here.
        return when (type) {
            WKEpoType.GPS -> FcGpsEpoType.GPS
            WKEpoType.GLO -> FcGpsEpoType.GLO
            WKEpoType.GALILEO -> FcGpsEpoType.GALILEO
            WKEpoType.BEIDOU -> FcGpsEpoType.BEIDOU
            WKEpoType.IRN -> FcGpsEpoType.IRN
            WKEpoType.QZSS -> FcGpsEpoType.QZSS
        }
    }

    private fun buildHotStartProvider(source: (() -> Single<Optional<WKEpoFileInfo>>)?): FcGpsHotStartProvider {
        return GpsHotStartProviderImpl(source)
    }

    /**
     * This check is narrower than compat.isSupportEpo because it looks at GNSS_GPS only. The
     * result is passed as the flag to the EPO info request.
     */
    private fun isEpoSupported(): Boolean {
        return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.GNSS_GPS)
    }

    /**
     * With no location provider set, null is installed and the hot-start provider is removed.
     * Otherwise a location-only provider replaces any EPO-carrying one.
     */
    private fun refreshHotStartProvider() {
        rawConnector.settingsFeature().setGpsHotStartProvider(
            locationProvider?.let { buildHotStartProvider(null) }
        )
    }

    private fun createEpoUpdate(
        force: Boolean,
        sourceProvider: () -> Single<Optional<WKEpoFileInfo>>
    ): Observable<Int> {
        // fromAction runs at subscription, so the EPO-carrying provider is in place before
        // updateGpsHotStart starts.
        return Completable.fromAction {
            // 设置热启动更新位置
            rawConnector.settingsFeature().setGpsHotStartProvider(buildHotStartProvider(sourceProvider))
        }.andThen(createUpdateObservable(force))
            .doFinally {
                // doFinally runs on completion, error or disposal, so the EPO source never
                // outlives this update stream.
                refreshHotStartProvider()
            }
    }

    private fun settingsFeature(): FcSettingsFeature = rawConnector.settingsFeature()

    private fun createUpdateObservable(force: Boolean): Observable<Int> {
        // Two independent subscriptions feed one emitter. Device progress values outside 0..100
        // are dropped. Success emits 100 and completes, whatever progress last reported. Errors
        // from the progress stream are swallowed. Disposing the Observable cancels both
        // subscriptions.
        return Observable.create<Int> { emitter ->
            val updateStateObserverDisposable = settingsFeature().observerGpsHotStartUpdateState()
                .filter { it in 0..100 }
                .subscribe(
                    { emitter.onNext(it) },
                    {
                        // Progress errors are ignored; the update result ends the stream
                    }
                )

            val updateRequestDisposable = settingsFeature().updateGpsHotStart(force)
                .subscribe(
                    {
                        emitter.onNext(100)
                        emitter.onComplete()
                    },
                    {
                        // tryOnError drops the error instead of raising an undeliverable error
                        // when the downstream has already been disposed.
                        emitter.tryOnError(DfuUpgrader.mapError(it))
                    }
                )

            emitter.setCancellable {
                updateStateObserverDisposable.dispose()
                updateRequestDisposable.dispose()
            }
        }.serialize()
    }

    //================= EPO SECTION END ===================

    override fun requestEpoTime(): Single<WKEpoTimeInfo> {
        return settingsFeature().requestGpsHotStartTimeInfo()
            .map {
                // The device's valid time and last update time are copied straight into the WK
                // model.
                WKEpoTimeInfo(validTimeMillis = it.deviceValidTime, updateTimeMillis = it.lastUpdateTime)
            }
    }

    override fun clearEpo(): Completable {
        // The local hot-start time is cleared only after the device accepts upgrade mode. If that
        // call fails, the local time is kept and the error is passed on.
        return settingsFeature().setGpsEpoUpgradeMode(true)
            .doOnComplete {
                settingsFeature().clearLocalGpsHotStartTime()
            }
    }

    override fun setLocation(location: WKLocation): Completable {
        // Errors are turned into completion, so callers cannot tell whether the device accepted
        // the location.
        return settingsFeature().setGpsLocationInfo(FcGpsLocationInfo(location.lng, location.lat, location.snr))
            .onErrorComplete()
    }

    override fun setLocation(provider: WKLocationProvider?) {
        // The field must be assigned before the provider is rebuilt. A null provider removes the
        // hot-start provider, as refreshHotStartProvider does.
        this.locationProvider = provider
        // 刷新热启动Provider
        rawConnector.settingsFeature().setGpsHotStartProvider(
            provider?.let { buildHotStartProvider(null) }
        )
    }

    //================= OFFLINE MAP SECTION ===================

    override fun requestOfflineMapSpace(): Single<WKDirSpace> {
        // Every offline-map method here only forwards to rawAbility and converts its errors with
        // ExceptionConverter.mapToWkException. Only some of them also map their results.
        return rawAbility.requestOfflineMapSpace()
            .map { WKDirSpace(total = it.total, free = it.free) }
            .mapError(ExceptionConverter::mapToWkException)
    }

    override fun pushOfflineMap(file: File, name: String?): Observable<Int> {
        return rawAbility.pushOfflineMap(file, name)
            .mapError(ExceptionConverter::mapToWkException)
    }

    override fun listOfflineMap(): Single<List<String>> {
        return rawAbility.listOfflineMap()
            .mapError(ExceptionConverter::mapToWkException)
    }

    override fun listOfflineMapInfos(): Single<List<WKFileInfo>> {
        // Only path and size are carried over for each file, and the order of the list is kept.
        return rawAbility.listOfflineMapInfos()
            .map { list -> list.map { WKFileInfo(it.path, it.size) } }
            .mapError(ExceptionConverter::mapToWkException)
    }

    @Throws(JSONException::class)
    override fun setOfflineMap(lng: Double, lat: Double, level: Int, name: String?): Observable<Int> {
        return rawAbility.setOfflineMap(lng, lat, level, name)
            .mapError(ExceptionConverter::mapToWkException)
    }

    @Throws(JSONException::class)
    override fun downloadOfflineMap(lng: Double, lat: Double, level: Int, file: File?): Observable<ProgressResult<File>> {
        return rawAbility.downloadOfflineMap(lng, lat, level, file)
            .mapError(ExceptionConverter::mapToWkException)
    }

    override fun deleteOfflineMap(name: String): Completable {
        return rawAbility.deleteOfflineMap(name)
            .mapError(ExceptionConverter::mapToWkException)
    }
}
