/*
 * Runs data transfer between the app and a connected wearable as RxJava streams. A full sync asks
 * the device for its pending byte total and may confirm the start. It then pulls each selected
 * data type in turn and wraps each reply in an FcSyncData, while progress and result codes go to
 * one shared state subject. The syncing flag and the syncBusy atomic keep a full sync and the ECG
 * streams from running together, and a per-type success counter lives in a concurrent map mirrored
 * into SharedPreferences. Sport real-time calls build small packets through ProtocolPacketCodec,
 * and the companion decides which types a device can sync.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.content.SharedPreferences
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcSyncBusyException
import com.pritezo.fitcloud.sdk.exception.FcSyncStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcSingleResponseOperation
import com.pritezo.fitcloud.sdk.internal.executeSingleResponse
import com.pritezo.fitcloud.sdk.internal.executeNoResponse
import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgMeasureEvent
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncDataType
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.operation.EcgMeasureOperation
import com.pritezo.fitcloud.sdk.v2.operation.EcgRealTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.HealthRealTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.SyncDedicatedTypeOperation
import com.pritezo.fitcloud.sdk.v2.operation.SyncTypeOperation
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.SyncSupplementDecoder
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.GregorianCalendar
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reads configFeature.deviceInfo again on each call rather than keeping a copy, so support checks
 * use whatever that property returns at that moment; stopOnExit only controls whether
 * exitSleepMonitorIfNeeded runs SetTimeOperation.
 */
internal class SyncDataFeature(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
    private val processLifecycleObserver: ProcessLifecycleObserver,
    private val stopOnExit: Boolean,
    private val sharedPreferences: SharedPreferences
) : FcDataFeature {

    /**
     * Set in syncData's doOnSubscribe and cleared on complete, error or dispose; syncData, both
     * ECG openers and openHealthRealTimeData read it to refuse work during a full sync, and it is
     * volatile because Rx callbacks write it from other threads.
     */
    @Volatile
    private var syncing = false

    /**
     * Reset to 0 when a sync is subscribed and set once the size reply arrives; syncSizeListener
     * divides by it and drops progress while it is 0 or less.
     */
    @Volatile
    private var totalSize = 0
    /**
     * Serialized so onNext calls from the size listener and the doOn callbacks, possibly on
     * different threads, are delivered one at a time; as a PublishSubject it gives late
     * subscribers only later states.
     */
    private val syncStateSubject =
        PublishSubject.create<Int>().toSerialized() // 0-100:Syncing, 127:Complete, -1/-2/-3:Error, -128:Interrupted or other error

    /**
     * Sum of the sizes reported through onSyncSize since the current sync was subscribed.
     */
    private val syncedSize = AtomicInteger()
    /**
     * Claimed with compareAndSet by the ECG streams so only one of them runs at a time, and
     * released in their doFinally.
     */
    private val syncBusy = AtomicBoolean(false)

    /**
     * Per-type count of syncs that returned a non-empty list; increments and clears take the map's
     * own lock so the stored preference value matches the in-memory one.
     */
    private val syncDataTimesMap: MutableMap<Int, Int> = ConcurrentHashMap()

    /**
     * Hands out the live map typed as read-only, so callers see later increments and clears.
     */
    override val syncDataTimes: Map<Int, Int> get() = syncDataTimesMap

    /**
     * Loads each known type's persisted count from key "syncTimes" plus the type number, with 0
     * for types never stored.
     */
    init {
        FcSyncDataType.getTypeList().forEach { type ->
            syncDataTimesMap[type] = sharedPreferences.getInt("syncTimes$type", 0)
        }
    }

    /**
     * Passing Int.MAX_VALUE as the total size takes the non-zero branch of getSupportedSyncTypes,
     * so the full supported list is returned instead of the status-only list; it is computed again
     * on every subscription.
     */
    override val syncTypes: Single<IntArray> get() {
        return Single.create {
            val types = getSupportedSyncTypes(configFeature.deviceInfo, Int.MAX_VALUE)
                .toIntArray()
            it.onSuccess(types)
        }
    }

    override val isSyncing: Boolean get() = syncing

    /**
     * Both the message type and an instance check are tested, so the cast in map cannot fail.
     */
    override fun observerSportRealTimeData(): Observable<FcSportRealTimeData> {
        return connector.messageSubject
            .filter { it.type == FcMessageType.SPORT_REAL_TIME_DATA && it.data is FcSportRealTimeData }
            .map { it.data as FcSportRealTimeData }
    }

    override fun observerSportRealTimeStatus(): Observable<FcSportRealTimeStatus> {
        return connector.messageSubject
            .filter { it.type == FcMessageType.SPORT_REAL_TIME_STATUS && it.data is FcSportRealTimeStatus }
            .map { it.data as FcSportRealTimeStatus }
    }

    /**
     * Returns the subject itself, so subscribers receive only states emitted after they subscribe.
     */
    override fun observerSyncState(): Observable<Int> = syncStateSubject

    /**
     * The feature check happens at call time, while the busy check is deferred to subscription, so
     * one returned Observable can be subscribed again once the earlier run has released syncBusy.
     */
    override fun openEcgMeasure(): Observable<FcEcgMeasureEvent> {
        if (configFeature.deviceInfo.isUnSupportFeature(615)) {
            return Observable.error(FcUnSupportFeatureException())
        }
        return Observable.defer {
            // syncing is tested first, so during a full sync the flag is never claimed; doFinally
            // releases the flag on completion, error and dispose alike.
            if (!syncing && syncBusy.compareAndSet(false, true)) {
                connector.operation(EcgMeasureOperation())
                    .doFinally { syncBusy.set(false) }
            } else {
                Observable.error(FcSyncBusyException())
            }
        }
    }

    /**
     * Same busy handshake as openEcgMeasure, without a feature check.
     */
    override fun openEcgRealTimeData(): Observable<IntArray> {
        return Observable.defer {
            if (!syncing && syncBusy.compareAndSet(false, true)) {
                connector.operation(EcgRealTimeOperation())
                    .doFinally { syncBusy.set(false) }
            } else {
                Observable.error(FcSyncBusyException())
            }
        }
    }

    /**
     * syncing is checked when the method is called, not on subscription, and syncBusy is not taken
     * here.
     */
    override fun openHealthRealTimeData(type: Int, count: Int): Observable<FcHealthDataResult> {
        if (syncing) {
            return Observable.error(FcSyncBusyException())
        }
        val deviceInfo = configFeature.deviceInfo
        // The count is clamped to 1..255 so it fits in one byte: 0 becomes 1 and 300 becomes 255.
        val realCount = when {
            count < 1 -> 1
            count > 0xFF -> 0xFF
            else -> count
        }
        return connector.operation(HealthRealTimeOperation(type, realCount, deviceInfo))
    }

    /**
     * Uses a count of 2.
     */
    override fun openHealthRealTimeData(type: Int): Observable<FcHealthDataResult> =
        openHealthRealTimeData(type, 2)

    override fun pauseSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean> {
        return pauseOrResumeSportRealTime(true, sportTimeId, durationSecond)
    }

    override fun reportSportRealTimeData(
        sportTimeId: Int,
        distance: Float,
        calorie: Int,
        pace: Int,
        durationSecond: Int,
        steps: Int
    ): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(20)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // The payload is five 4-byte fields (timestamp, distance, calorie, pace, duration), plus a
        // sixth for steps only when the device supports it, giving 20 or 24 bytes.
        val isSupportSteps = configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPORT_CONNECTIVITY_STEPS)
        val data = ByteArray(if (isSupportSteps) 24 else 20)
        // sportTimeId is in seconds and is widened with 1000L before the multiply, so a value like
        // 3,000,000 seconds does not overflow Int; only the first four encoded bytes are copied.
        val timeBytes = ProtocolPacketCodec.encodeTimestampSecondLevel(sportTimeId * 1000L)
        data[0] = timeBytes[0]
        data[1] = timeBytes[1]
        data[2] = timeBytes[2]
        data[3] = timeBytes[3]
        // Distance is scaled by 100 and truncated, so 1.234 becomes 123.
        val distanceBytes = BytesUtil.int2Bytes((distance * 100).toInt(), true)
        data[4] = distanceBytes[0]
        data[5] = distanceBytes[1]
        data[6] = distanceBytes[2]
        data[7] = distanceBytes[3]
        val calorieBytes = BytesUtil.int2Bytes(calorie, true)
        data[8] = calorieBytes[0]
        data[9] = calorieBytes[1]
        data[10] = calorieBytes[2]
        data[11] = calorieBytes[3]
        val paceBytes = BytesUtil.int2Bytes(pace, true)
        data[12] = paceBytes[0]
        data[13] = paceBytes[1]
        data[14] = paceBytes[2]
        data[15] = paceBytes[3]
        val secondBytes = BytesUtil.int2Bytes(durationSecond, true)
        data[16] = secondBytes[0]
        data[17] = secondBytes[1]
        data[18] = secondBytes[2]
        data[19] = secondBytes[3]
        // The buffer is 24 bytes only when steps are supported, so otherwise the steps argument is
        // ignored.
        if (data.size >= 24) {
            val stepsBytes = BytesUtil.int2Bytes(steps, true)
            data[20] = stepsBytes[0]
            data[21] = stepsBytes[1]
            data[22] = stepsBytes[2]
            data[23] = stepsBytes[3]
        }
        return PacketSender.send(0x05, 0x47, data, connector)
    }

    override fun requestSportRealTimeDisplayConfigs(type: Int): Single<IntArray> {
        if (configFeature.deviceInfo.isUnSupportFeature(614)) {
            return Single.error(FcUnSupportFeatureException())
        }
        // The codec receives type * 4 + 4, so type 0 becomes 4 and type 3 becomes 16;
        // startSportRealTime uses the same mapping.
        val packet = ProtocolPacketCodec.getSportRealTimeDisplayConfigsPacket(type * 4 + 4)
        return connector.sendSingleResponse(
            packet,
            FcProtocolPacket(0x05, 0x4B)
        ).map { ProtocolPacketCodec.decodeSportRealTimeDisplayConfigs(it) }
    }

    override fun requestSportRealTimeStatus(): Single<FcSportRealTimeStatus> {
        if (configFeature.deviceInfo.isUnSupportFeature(20)) {
            return Single.error(FcUnSupportFeatureException())
        }
        return connector.sendSingleResponse(
            FcProtocolPacket(0x05, 0x48),
            FcProtocolPacket(0x05, 0x49)
        ).map { packet ->
            val bytes = packet.keyData
            // At least 8 bytes are required even though only the timestamp at offset 0 and byte 6
            // are read.
            if (bytes == null || bytes.size < 8) {
                throw FcFormatException(packet)
            }
            val time = ProtocolPacketCodec.decodeTimestamp(
                bytes, 0,
                GregorianCalendar()
            )
            // The decoded timestamp is in milliseconds and divided by 1000 to match sportTimeId in
            // seconds; byte 6 is read unsigned, so 0xFE gives 254.
            FcSportRealTimeStatus((time / 1000).toInt(), bytes[6].toInt() and 0xff)
        }
    }

    override fun resumeSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean> {
        return pauseOrResumeSportRealTime(false, sportTimeId, durationSecond)
    }

    override fun startSportRealTime(sportTimeId: Int, type: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(20)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Sends state 0x01 with a zero duration; stopSportRealTime sends zero for type, state and
        // duration.
        val packet = ProtocolPacketCodec.getSportRealTimeStatusPacket(sportTimeId, type * 4 + 4, 0x01, 0x0)
        return connector.sendNoResponse(packet)
    }

    override fun stopSportRealTime(sportTimeId: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(20)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        val packet = ProtocolPacketCodec.getSportRealTimeStatusPacket(sportTimeId, 0, 0, 0)
        return connector.sendNoResponse(packet)
    }

    override fun syncData(priority: FcPriority, vararg types: Int): Observable<FcSyncData> {
        //Invoke immediately
        if (willExitSleepMonitor()) {
            // This request is sent when syncData is called, not on subscription, at HIGH priority.
            // Its errors are swallowed, so a failure never reaches the returned stream.
            Timber.tag(TAG).i("syncData exit sleep")
            //Do not affect subsequent synchronization
            connector.executeNoResponse(
                FcNoResponseOperation(FcProtocolPacket(0x02, 0x39), FcPriority.HIGH)
            )
                .onErrorComplete()
                .subscribe()
        }
        // Deferred so the syncing and simulated-device checks run on each subscription.
        return Observable.defer {
            if (syncing) {
                Timber.tag(TAG).i("syncData is syncing")
                return@defer Observable.error(FcSyncBusyException())
            }
            val deviceInfo = configFeature.deviceInfo
            if (deviceInfo.isSimulated()) {
                Timber.tag(TAG).i("syncData deviceInfo error")
                // Observers of the sync state get -128 even though no sync started.
                syncStateSubject.onNext(-128)
                return@defer Observable.error(IllegalStateException("deviceInfo is simulated"))
            }
            // Steps run strictly in sequence: the optional time operation, the size request, the
            // start confirmation, then the type actions.
            exitSleepMonitorIfNeeded()
                // Ask the device for total size of synchronized data
                .andThen(requestSyncTotalSize())
                .flatMapObservable {
                    Timber.tag(TAG).i("Sync prepare total size:$it")
                    // Stored before any type is pulled so syncSizeListener has a divisor.
                    totalSize = it
                    // Synchronization start
                    requestSyncStart(deviceInfo, it)
                        .andThen(
                            // Get actions that need to be performed during synchronization
                            getSyncActions(
                                deviceInfo,
                                it,
                                types
                            )
                        )
                }
                .concatMapSingle {
                    // concatMapSingle pulls types one at a time in list order; skipped actions
                    // still emit an empty FcSyncData, so the caller gets one item per action.
                    if (it.execute) {
                        syncTypeData(it.type, priority, deviceInfo)
                    } else {
                        Single.just(
                            FcSyncData(
                                it.type,
                                listOf(),
                                deviceInfo,
                                configFeature.config.parserExtraConfig
                            )
                        )
                    }
                }
                .doOnSubscribe {
                    Timber.tag(TAG).i("syncData OnSubscribe")
                    // Set on subscription of the whole chain, before the size request goes out;
                    // state 0 marks the start.
                    syncing = true
                    totalSize = 0
                    syncedSize.set(0)
                    syncStateSubject.onNext(0)
                }
                .doOnComplete {
                    Timber.tag(TAG).i("syncData OnComplete")
                    syncing = false
                    syncStateSubject.onNext(127)
                }
                .doOnDispose {
                    Timber.tag(TAG).i("syncData OnDispose")
                    syncing = false
                    syncStateSubject.onNext(-128)
                }
                .doOnError {
                    Timber.tag(TAG).w(it, "syncData OnError")
                    // BleDisconnectedException maps to -1, start-failure reasons 1 and 2 map to -2
                    // and -3, and everything else, including format errors and reason 0, maps to
                    // -128.
                    val errorState = when (it) {
                        is BleDisconnectedException -> -1
                        is FcSyncStartFailedException -> when (it.reason) {
                            1 -> -2
                            2 -> -3
                            else -> -128
                        }
                        else -> -128
                    }
                    syncing = false
                    syncStateSubject.onNext(errorState)
                }
        }
    }

    /**
     * Does not check or set syncing, and checks support against the full list, as syncTypes does.
     */
    override fun syncItem(type: Int, priority: FcPriority): Single<FcSyncData> {
        val deviceInfo = configFeature.deviceInfo
        if (deviceInfo.isSimulated()) {
            Timber.tag(TAG).i("syncItem deviceInfo error")
            return Single.error(IllegalStateException("deviceInfo is simulated"))
        }
        val supportTypes = getSupportedSyncTypes(deviceInfo, Int.MAX_VALUE)
        if (!supportTypes.contains(type)) {
            // An unsupported type returns empty data without contacting the device, and its
            // counter is not incremented.
            return Single.just(
                FcSyncData(
                    type,
                    listOf(),
                    deviceInfo,
                    configFeature.config.parserExtraConfig
                )
            )
        }
        return syncTypeData(type, priority, deviceInfo)
    }

    override fun willExitSleepMonitor(): Boolean {
        // True only while the app is in the foreground and the local time falls in isSleepTime's
        // window.
        return processLifecycleObserver.isForeground() && isSleepTime()
    }

    private fun exitSleepMonitorIfNeeded(): Completable {
        // The operation's items are ignored and its errors become completion, so a failure here
        // never stops the sync.
        return if (stopOnExit) {
            connector.operation(SetTimeOperation())
                .ignoreElements()
                .onErrorComplete()
        } else {
            Completable.complete()
        }
    }

    fun clearSyncDataTimes() {
        // Memory is cleared under the same lock syncTypeData uses, then every known type's key is
        // removed; preference errors are only logged.
        synchronized(syncDataTimesMap) { syncDataTimesMap.clear() }
        try {
            sharedPreferences.edit().apply {
                FcSyncDataType.getTypeList().forEach {
                    remove("syncTimes$it")
                }
            }.apply()
        } catch (e: Exception) {
            Timber.tag(TAG).d(e, "clearSyncDataTimes error")
        }
    }

    internal fun syncTypeData(
        @FcSyncDataType type: Int,
        priority: FcPriority,
        deviceInfo: FcDeviceInfo
    ): Single<FcSyncData> {
        // Picks the data source by type: 0 fetches nothing, 2 adds a preparation step, 7 has its
        // own operation, 253 to 255 are single request and reply pairs, and all others use
        // SyncTypeOperation.
        val single: Single<List<ByteArray>> = when (type) {
            0 -> Single.just(emptyList())
            2 -> {
                // Type 22 data is decoded first when supported, otherwise the decoder's previous data is cleared
                val prepare = if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SLEEP_SCORE)) {
                    connector.operation(
                        SyncTypeOperation(
                            22,
                            null,
                            priority
                        )
                    )
                        .doOnNext {
                            SyncSupplementDecoder.decode(
                                it,
                                deviceInfo
                            )
                        }
                        .ignoreElements()
                } else {
                    Completable.fromAction { SyncSupplementDecoder.setSupplement(null) }
                }
                // andThen subscribes to the type 2 operation only after prepare completes, so the
                // decoder is prepared before that data arrives.
                prepare.andThen(
                    connector.operation(
                        SyncTypeOperation(
                            type,
                            syncSizeListener,
                            priority
                        )
                    ).singleOrError()
                )
            }
            7 -> {
                // singleOrError fails the Single if the operation emits no list or more than one.
                connector.operation(SyncDedicatedTypeOperation(syncSizeListener, priority)).singleOrError()
            }
            253 -> {
                connector.executeSingleResponse(
                    FcSingleResponseOperation(
                        FcProtocolPacket(0x08, 0x94.toByte()),
                        FcProtocolPacket(0x08, 0x95.toByte()),
                        priority
                    )
                ).map { packet -> listOf(packet.keyData ?: ByteArray(0)) }
            }
            254 -> {
                connector.executeSingleResponse(
                    FcSingleResponseOperation(
                        FcProtocolPacket(0x02, 0xE1.toByte()),
                        FcProtocolPacket(0x02, 0xE2.toByte()),
                        priority
                    )
                ).map { packet -> listOf(packet.keyData ?: ByteArray(0)) }
            }
            255 -> {
                connector.executeSingleResponse(
                    FcSingleResponseOperation(
                        FcProtocolPacket(0x05, 0x21),
                        FcProtocolPacket(0x05, 0x22),
                        priority
                    )
                ).map { packet ->
                    listOf(packet.keyData ?: ByteArray(0), BytesUtil.long2Bytes(System.currentTimeMillis(), true))
                }
            }
            else -> connector.operation(
                SyncTypeOperation(
                    type,
                    syncSizeListener,
                    priority
                )
            ).singleOrError()
        }
        return single.map {
            // Only non-empty lists count, so type 0 never increments.
            if (it.isNotEmpty()) {
                // The read, increment and write run under the map lock, so two syncs of one type
                // cannot lose a count; a stored 4 becomes 5 and is saved under the same key.
                val times = synchronized(syncDataTimesMap) {
                    val next = (syncDataTimesMap[type] ?: 0) + 1
                    syncDataTimesMap[type] = next
                    sharedPreferences.edit().putInt("syncTimes$type", next).apply()
                    next
                }
                Timber.tag(TAG).i("Sync type:$type times:$times")
            }
            FcSyncData(
                type,
                it,
                deviceInfo,
                configFeature.config.parserExtraConfig
            )
        }
    }

    private fun requestSyncStart(deviceInfo: FcDeviceInfo, totalSize: Int): Completable {
        // Skipped when the device reports nothing pending or lacks the ECG feature.
        return if (totalSize != 0 && deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ECG)) {
            connector.sendSingleResponse(
                FcProtocolPacket(0x02, 0x37),
                FcProtocolPacket(0x02, 0x38)
            ).flatMapCompletable { packet ->
                val bytes = packet.keyData
                // At least 4 bytes are required; only the first is read, unsigned.
                if (bytes == null || bytes.size < 4) {
                    throw FcFormatException(packet)
                }
                // Status 0 lets the sync continue, 1 and 2 fail with that reason, and any other
                // value fails with reason 0, which syncData reports as -128.
                when (bytes[0].toInt() and 0xff) {
                    0 -> Completable.complete()
                    1 -> Completable.error(FcSyncStartFailedException(1))
                    2 -> Completable.error(FcSyncStartFailedException(2))
                    else -> Completable.error(FcSyncStartFailedException(0))
                }
            }
        } else {
            Completable.complete()
        }
    }

    private fun requestSyncTotalSize(): Single<Int> {
        return connector.sendSingleResponse(
            FcProtocolPacket(0x05, 0x05),
            FcProtocolPacket(0x05, 0x06)
        ).map { packet ->
            val bytes = packet.keyData
            // A reply shorter than four bytes throws FcFormatException, which ends syncData with
            // state -128.
            if (bytes == null || bytes.size < 4) {
                throw FcFormatException(packet)
            }
            // The first four bytes are read as one int with BytesUtil's flag set to true.
            BytesUtil.bytes2Int(bytes, 0, 4, true)
        }
    }

    // Reports the synced amount as a percentage of totalSize
    private val syncSizeListener = object : SyncSizeListener {
        // With total 2000, sizes 500 then 700 give 25 and then 60; a running sum above total is
        // capped at 100.
        override fun onSyncSize(size: Int) {
            val total = totalSize
            // Returning early also leaves syncedSize unchanged, so sizes reported before totalSize
            // is set are never counted.
            if (total <= 0) {
                Timber.tag(TAG).w("OnSyncSize Add:$size, but totalSize is 0")
                return
            } else {
                Timber.tag(TAG).i("OnSyncSize Add:$size")
            }
            val percent = (syncedSize.addAndGet(size) / total.toFloat() * 100).toInt()
            syncStateSubject.onNext(if (percent <= 100) percent else 100)
        }
    }

    // Between 04:00 and 12:00 local time
    private fun isSleepTime(): Boolean {
        val cal = Calendar.getInstance()
        // Minutes since local midnight in the default time zone; both ends are inclusive, so 12:00
        // counts and 12:01 does not.
        val min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return min in 240..720
    }

    private fun pauseOrResumeSportRealTime(
        isPause: Boolean,
        sportTimeId: Int,
        durationSecond: Int
    ): Single<Boolean> {
        // Errors from the status request, including the unsupported-feature error, reach the
        // caller unchanged.
        return requestSportRealTimeStatus()
            .flatMap { status ->
                if (status.sportTimeId == sportTimeId) {
                    val packet = ProtocolPacketCodec.getSportRealTimeStatusPacket(
                        sportTimeId,
                        0,
                        if (isPause) 0x02 else 0x03,
                        durationSecond
                    )
                    connector.sendNoResponse(packet).andThen(Single.just(true))
                } else {
                    Single.just(false)
                }
            }
    }

    /**
     * Implemented by syncSizeListener, which is passed to SyncTypeOperation and
     * SyncDedicatedTypeOperation.
     */
    interface SyncSizeListener {
        fun onSyncSize(size: Int)
    }

    companion object {
        const val TAG = "Fc#Sync"

        /**
         * List order is the order syncData pulls types in. TODAY_TOTAL appears in both branches,
         * and each measure type is added only when both its parent feature and
         * MEASURE_DATA_SYNCABLE are supported.
         */
        fun getSupportedSyncTypes(deviceInfo: FcDeviceInfo, totalSize: Int): List<Int> {
            val list = ArrayList<Int>(16)
            // Nothing pending on the device, only the status items are synced
            if (totalSize == 0) {
                if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HEART_RATE_RESTING)) {
                    list.add(FcSyncDataType.HEART_RATE_RESTING)
                }
                if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HRV)) {
                    list.add(FcSyncDataType.HRV_DAILY)
                }
                list.add(FcSyncDataType.TODAY_TOTAL)
                return list
            }
            // STEP and SLEEP are added without any feature check.
            list.add(FcSyncDataType.STEP)
            list.add(FcSyncDataType.SLEEP)
            val measureDataSyncable = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.MEASURE_DATA_SYNCABLE)
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HEART_RATE)) {
                list.add(FcSyncDataType.HEART_RATE)
                if (measureDataSyncable) {
                    list.add(FcSyncDataType.HEART_RATE_MEASURE)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.OXYGEN)) {
                list.add(FcSyncDataType.OXYGEN)
                if (measureDataSyncable) {
                    list.add(FcSyncDataType.OXYGEN_MEASURE)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BLOOD_PRESSURE)) {
                list.add(FcSyncDataType.BLOOD_PRESSURE)
                if (measureDataSyncable) {
                    list.add(FcSyncDataType.BLOOD_PRESSURE_MEASURE)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.RESPIRATORY_RATE)) {
                list.add(FcSyncDataType.RESPIRATORY_RATE)
                if (measureDataSyncable) {
                    list.add(FcSyncDataType.RESPIRATORY_RATE_MEASURE)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPORT)) {
                list.add(FcSyncDataType.SPORT)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GPS)) {
                list.add(FcSyncDataType.GPS)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TEMPERATURE)) {
                list.add(FcSyncDataType.TEMPERATURE)
                if (measureDataSyncable) {
                    list.add(FcSyncDataType.TEMPERATURE_MEASURE)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRESSURE)) {
                list.add(FcSyncDataType.PRESSURE)
                if (measureDataSyncable) {
                    list.add(FcSyncDataType.PRESSURE_MEASURE)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.MOOD)) {
                list.add(FcSyncDataType.MOOD)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GAME)) {
                list.add(FcSyncDataType.GAME)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HEART_RATE_RESTING)) {
                list.add(FcSyncDataType.HEART_RATE_RESTING)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.VITALITY)) {
                list.add(FcSyncDataType.VITALITY)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HRV)) {
                list.add(FcSyncDataType.HRV)
                list.add(FcSyncDataType.HRV_DAILY)
            }
            list.add(FcSyncDataType.TODAY_TOTAL)
            // ECG is last, so it is pulled after every other type.
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ECG)) {
                list.add(FcSyncDataType.ECG)
            }
            return list
        }

        fun getSyncActions(
            deviceInfo: FcDeviceInfo,
            totalSize: Int,
            expectTypes: IntArray
        ): Observable<SyncAction> {
            // With no requested types, every supported type is executed in getSupportedSyncTypes
            // order.
            val list = if (expectTypes.isEmpty()) {
                getSupportedSyncTypes(
                    deviceInfo,
                    totalSize
                ).map {
                    SyncAction(it, execute = true)
                }
            } else {
                // Otherwise the caller's order and duplicates are kept: with STEP and SLEEP
                // supported, a request of SLEEP and ECG executes SLEEP and gives ECG empty data.
                val typeSet = getSupportedSyncTypes(
                    deviceInfo,
                    totalSize
                ).toHashSet()
                expectTypes.map {
                    SyncAction(it, execute = typeSet.contains(it))
                }
            }
            return Observable.fromIterable(list)
        }
    }

    /**
     * execute false means the type is reported with empty data and no device request.
     */
    data class SyncAction(val type: Int, val execute: Boolean)
}
