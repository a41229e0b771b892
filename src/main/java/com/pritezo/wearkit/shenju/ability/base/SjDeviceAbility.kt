/*
 * Adapts a watch SDK and its connector to the device ability interface. Device info comes from the
 * connector's info store, wrapped per read in InternalDeviceInfo. A data sync runs one
 * SyncDataHelper item sync per requested type, one after another, and publishes progress codes on
 * a shared subject. The syncing flag and that subject are written by the sync pipeline's lifecycle
 * callbacks and read through isSyncing and observeSyncState. Reboot and shutdown turn a failing
 * SDK result into WKOperationException.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import com.pritezo.wearkit.shenju.ShenJuConnector
import com.pritezo.wearkit.shenju.ability.data.SyncDataHelper
import com.base.sdk.entity.settings.WmDeviceInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber

class SjDeviceAbility(
    val rawSDK: SJUniWatch,
    private val connector: ShenJuConnector,
    val dataShareManager: Lazy<DataShareManager>
) : WKDeviceAbility {

    companion object {
        const val TAG = "SJ#DeviceAbility"
        /**
         * Emitted as the sync state when a sync is disposed early or fails with anything other
         * than a BLE disconnect.
         */
        const val SYNC_ABORTED = -128
    }

    private val deviceInfoState = connector.getInfoStore()
    /**
     * Volatile so a flag written in stream callbacks is seen by isSyncing and by later sync
     * requests on other threads.
     */
    @Volatile
    private var syncing = false
    /**
     * Serialized so callbacks on different threads can emit; being a PublishSubject, observers
     * only see states emitted after they subscribe.
     */
    private val syncStateSubject: Subject<Int> = PublishSubject.create<Int>().toSerialized()

    override val deviceInfo: WKDeviceInfo get() {
        return InternalDeviceInfo(deviceInfoState.currentDeviceInfo)
    }

    override fun observeDeviceInfo(replay: Boolean): Observable<WKDeviceInfo> {
        val source = deviceInfoState.observeDeviceInfo()
        // With replay, the current info is emitted first, ahead of any later changes.
        val input = if (replay) source.startWithItem(deviceInfoState.currentDeviceInfo) else source
        return input.map<WKDeviceInfo> { raw ->
            InternalDeviceInfo(raw)
        }
    }

    override fun syncItem(type: Int, from: Long, to: Long): Single<WKSyncData> {
        Timber.tag(TAG).i("syncItem $type from $from to $to")
        val address = connector.device?.address
        val token = connector.getDeviceToken()
        // Address and token must both be present and non-empty; otherwise the connector builds the
        // error and no sync helper is created.
        if (address == null || address.isEmpty() || token == null || token.isEmpty()) {
            val exception = connector.buildDisconnectException(address)
            return Single.error(exception)
        }
        val helper = SyncDataHelper(address, token, this)
        return helper.syncItem(type, from, to)
    }

    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData> {
        // Deferred so the busy check and the address and token reads happen at subscription time,
        // not when syncData is called.
        return Observable.defer {
            createSyncObservable(types, timeProvider)
        }
    }

    private fun collectSyncTypes(emitter: SingleEmitter<IntArray>) {
        val supported = rawSDK.functionSupportState
        val types = ArrayList<Int>()
        // Sync type codes offered by every device, then those depending on device support
        types.add(8)
        types.add(1)
        types.add(99)
        types.add(2)
        if (supported.supportAutoRate > 0) {
            types.add(3)
        }
        if (supported.supportBloodOxygenState > 0) {
            types.add(5)
        }
        emitter.onSuccess(types.toIntArray())
    }

    private fun createSyncObservable(types: IntArray, timeProvider: WKSyncTimeProvider): Observable<WKSyncData> {
        // Rejects a second sync with error code 2 while one is marked active; the flag itself is
        // set only in doOnSubscribe.
        if (syncing) {
            Timber.tag(TAG).i("syncData is syncing")
            return Observable.error(WKOperationException(2))
        }
        val address = connector.device?.address
        val token = connector.getDeviceToken()
        if (address == null || address.isEmpty() || token == null || token.isEmpty()) {
            val exception = connector.buildDisconnectException(address)
            return Observable.error(exception)
        }
        val helper = SyncDataHelper(address, token, this)
        var progress = 0
        // concatMapSingle starts each type's sync only after the previous one succeeds, keeping
        // results in the order of types.
        return Observable.fromIterable(types.toList())
            .concatMapSingle { type ->
                val range = timeProvider.getRange(type)
                helper.syncItem(type, range.startTimestampSeconds, range.endTimestampSeconds)
            }.doOnSubscribe {
                Timber.tag(TAG).i("syncData OnSubscribe")
                syncing = true
                syncStateSubject.onNext(0)
                // Asks the monitor, when there is one, to sync time before any item sync runs.
                connector.getMonitor()?.syncTime()
            }.doOnNext { syncData ->
                if (syncData.type == types.last()) {
                    syncStateSubject.onNext(100)
                } else {
                    progress += 100 / types.size
                    syncStateSubject.onNext(progress)
                }
            }.doOnComplete {
                // Completion then emits 127, separate from the 100 emitted for the last item.
                onSyncComplete()
            }.doOnDispose {
                // Runs when the subscriber disposes before the stream ends, so an abandoned sync
                // clears the flag and reports SYNC_ABORTED.
                onSyncDispose()
            }.doOnError { error ->
                Timber.tag(TAG).w(error, "syncData OnError")
                syncing = false
                // A BLE disconnect reports -1; every other error reports SYNC_ABORTED.
                if (error is BleDisconnectedException) {
                    syncStateSubject.onNext(-1)
                } else {
                    syncStateSubject.onNext(SYNC_ABORTED)
                }
            }
    }

    private fun onSyncComplete() {
        Timber.tag(TAG).i("syncData OnComplete")
        syncing = false
        syncStateSubject.onNext(127)
    }

    private fun onSyncDispose() {
        Timber.tag(TAG).i("syncData OnDispose")
        syncing = false
        syncStateSubject.onNext(SYNC_ABORTED)
    }

    override val syncTypes: Single<IntArray> get() {
        // Support flags are read anew on each subscription and the list is emitted at once.
        return Single.create { emitter ->
            collectSyncTypes(emitter)
        }
    }

    override val isSyncing: Boolean get() {
        return syncing
    }

    override fun observeSyncState(): Observable<Int> {
        return syncStateSubject
    }


    override fun reboot(): Completable {
        // The SDK reports success as a boolean; false becomes an error, and ignoreElement drops
        // the value.
        return rawSDK.reboot()
        .doOnSuccess { successful ->
            if (!successful) {
                throw WKOperationException()
            }
        }
        .ignoreElement()
    }

    override fun reset(): Completable {
        return rawSDK.reset()
    }

    override fun shutdown(): Completable {
        // Any non-zero result code is turned into an error.
        return rawSDK.powerOff().doOnSuccess { code -> if (code != 0) {
            throw WKOperationException()
        }
        }
            .ignoreElement()
    }

    /**
     * Data class, so two wrappers are equal when their raw info is equal.
     */
    private data class InternalDeviceInfo(
        private val info: WmDeviceInfo
    ) : WKDeviceInfo {

        override val type: WKDeviceType = WKDeviceType.SHEN_JU

        override val model: String
            get() = info.model

        /**
         * Computed once per wrapper on first read, without locking.
         */
        override val shape: WKShape by lazy(LazyThreadSafetyMode.NONE) {
            // Takes the numbers following w and h in the screen text. For example, "w466h466"
            // gives 466 and 466, so the first field is 1, while "w240h280" gives 0. Fewer than two
            // matches makes the list index throw on first read.
            val matches = Regex("[wh](\\d+)").findAll(info.screen)
            val list = matches.map { it.groupValues[1].toInt() }.toList()
            val first = list[0]
            val second = list[1]
            WKShape(
                if (first == second) 1 else 0,
                first,
                second,
                48
            )
        }

        override val sleepAlgorithm: WKSleepAlgorithm
            get() = WKSleepAlgorithm.SHENJU_DEFAULT

        override val version: String
            get() = info.version

        /**
         * Reports every feature as unsupported.
         */
        override fun isSupport(feature: Int): Boolean {
            return false
        }
    }
}
