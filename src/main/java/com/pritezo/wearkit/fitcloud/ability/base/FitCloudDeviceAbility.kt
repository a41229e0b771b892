/*
 * Adapts a FitCloud SDK connection to the WKDeviceAbility interface: device info, sync types,
 * messages and device commands are read from the SDK connector and mapped into WK models. Syncing
 * turns each requested WK type into one or more FitCloud type codes and asks the SDK for them.
 * Each returned FcSyncData is wrapped in an InternalSyncData. saveAndQuery then converts it to WK
 * items, saves them through the DataShareManager and reads back the stored range for the caller.
 * InternalSyncData holds the per-type conversions, including the sport summary whose heart-rate
 * zones come from getMaxHeartRate. Resting heart rate also keeps a per-device last timestamp in
 * FitCloudStorage, so repeated syncs return only newer samples.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcHeartRateData
import com.pritezo.fitcloud.sdk.v2.model.data.FcOxygenData
import com.pritezo.fitcloud.sdk.v2.model.data.FcPressureData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncDataType
import com.pritezo.fitcloud.sdk.v2.model.data.FcTemperatureData
import com.pritezo.fitcloud.sdk.v2.model.message.FcHeartRateAlarm
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.WKThirdPartyData
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.ExternalSyncData
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKHeartRateAlarmType
import com.pritezo.wearkit.apis.model.data.WKHeartRateAlarmValue
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSportHeartRateItem
import com.pritezo.wearkit.apis.model.data.WKSportItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.apis.model.message.WKMessage
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.base.model.data.FloatMaxMinAvg
import com.pritezo.wearkit.base.model.data.HRVItem
import com.pritezo.wearkit.base.model.data.HeartRateDuration
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.SportType
import com.pritezo.wearkit.base.model.data.TemperatureItem
import com.pritezo.wearkit.base.utils.TimeSequenceList
import com.pritezo.wearkit.fitcloud.WKFitCloudConnector
import com.pritezo.wearkit.fitcloud.ability.data.MessageTypeCodes
import com.pritezo.wearkit.fitcloud.util.FitCloudStorage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import timber.log.Timber

/**
 * The DataShareManager is injected as a Lazy and is first read inside saveAndQuery, so building
 * this ability does not resolve it.
 */
internal class FitCloudDeviceAbility(
    private val rawSdk: FcSDK,
    private val internalConnector: WKFitCloudConnector,
    private val storage: FitCloudStorage,
    private val dataShareManager: Lazy<DataShareManager>
) : WKDeviceAbility {

    companion object {
        private const val TAG = "Fc#DeviceAbility"
    }

    /**
     * The converter supplies the dial shape for InternalDeviceInfo; getShape is called again each
     * time device info is built, not cached here.
     */
    private val converter = internalConnector.getDataHelper()
    private val rawConnector = rawSdk.connector

    /**
     * Builds a new InternalDeviceInfo on every read from the connector's current config, so
     * callers see updated info but get a fresh object each time.
     */
    override val deviceInfo: WKDeviceInfo get() {
        return InternalDeviceInfo(rawConnector.configFeature().deviceInfo, converter.getShape())
    }

    /**
     * Several FitCloud codes can map to the same WK type, so a LinkedHashSet removes duplicates
     * while keeping the device's order, and codes that MessageTypeCodes.fromCode turns into 0 are
     * dropped; e.g. codes [a, b, c], where a and b map to 1 and c maps to 0, give [1].
     */
    override val syncTypes: Single<IntArray> get() {
        return rawConnector.dataFeature().syncTypes.map { list ->
            val result = LinkedHashSet<Int>()
            list.forEach { fcType ->
                val wkType = MessageTypeCodes.fromCode(fcType)
                if (wkType != 0) result.add(wkType)
            }
            result.toIntArray()
        }
    }

    override val isSyncing: Boolean get() {
        return rawConnector.dataFeature().isSyncing
    }

    /**
     * With replayDeviceId true the current device info is emitted first, ahead of later changes
     * the SDK reports; with false, subscribers see only future updates. Each item is wrapped with
     * the shape read at that moment.
     */
    override fun observeDeviceInfo(replayDeviceId: Boolean): Observable<WKDeviceInfo> {
        val deviceInfo =
            if (replayDeviceId) {
                rawConnector.configFeature().observerDeviceInfo()
                    .startWithItem(rawConnector.configFeature().deviceInfo)
            } else {
                rawConnector.configFeature().observerDeviceInfo()
            }
        return deviceInfo.map { InternalDeviceInfo(it, converter.getShape()) }
    }

    /**
     * flatMap is used instead of map so that unmatched message types yield an empty Observable and
     * are filtered out rather than mapped to a value; only SLEEP_START and HEART_RATE_ALARM pass
     * through.
     */
    override fun observeMessage(): Observable<WKMessage> {
        return rawConnector.messageFeature().observerMessage()
            .flatMap { info ->
                val message: WKMessage
                when (info.type) {
                    FcMessageType.SLEEP_START -> {
                        message = WKMessage(2)
                    }
                    // Heart rate alarm
                    FcMessageType.HEART_RATE_ALARM -> {
                        // An alarm message whose payload is not an FcHeartRateAlarm is dropped
                        // silently rather than failing the stream.
                        val alarm = (info.data as? FcHeartRateAlarm) ?: return@flatMap Observable.empty()
                        message = WKMessage(
                            type = 3,
                            data = WKHeartRateAlarmValue(
                                type = convertAlarmType(alarm.type),
                                current = alarm.current,
                                threshold = alarm.threshold
                            )
                        )
                    }
                    else -> {
                        return@flatMap Observable.empty()
                    }
                }
                return@flatMap Observable.just(message)
            }
    }

    override fun observeSyncState(): Observable<Int> {
        return rawConnector.dataFeature().observerSyncState()
    }

    /**
     * defer postpones the connection and token check in syncDataInner until subscription, so each
     * subscription checks the state at that time instead of when the Observable was created.
     */
    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData> {
        return Observable.defer { syncDataInner(timeProvider, *types) }
    }

    private fun syncDataInner(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData> {
        val connector: BluetoothDevice? = rawConnector.device
        val address: String? = connector?.address
        val deviceToken: String? = rawConnector.deviceToken
        // Syncing needs both a device address and a device token for the InternalSyncData source;
        // if either is missing, the stream fails at once with the connector's disconnect error.
        if (address.isNullOrEmpty() || deviceToken.isNullOrEmpty()) {
            return Observable.error(rawConnector.bleDisconnectException())
        }
        // fcTypes and wkTypePerFc are filled in step, so index i of both refers to the same
        // request; e.g. types (1, 20), where 20 expands to two codes, give three entries in
        // fcTypes and wkTypePerFc [1, 20, 20].
        val fcTypes = ArrayList<Int>(types.size)
        val wkTypePerFc = ArrayList<Int>(types.size)

        //One wk type may map to several fc types
        types.forEach { type ->
            MessageTypeCodes.toCodes(type).forEach { fcType ->
                fcTypes.add(fcType)
                wkTypePerFc.add(type)
            }
        }
        // The SDK result stream carries no WK type, so the counter pairs the n-th emitted
        // FcSyncData with the n-th entry of wkTypePerFc; this relies on the SDK emitting exactly
        // one item per requested code, in request order. concatMapMaybe keeps the output in that
        // order and emits nothing for items whose saveAndQuery completes empty.
        val currentIndex = AtomicInteger(0)
        return rawConnector.dataFeature().syncData(FcPriority.NORMAL, *fcTypes.toIntArray())
            .concatMapMaybe { rawData ->
                val wkType: Int = wkTypePerFc[currentIndex.getAndIncrement()]
                val syncData = InternalSyncData(
                    deviceAddress = address,
                    deviceToken = deviceToken,
                    type = wkType,
                    rawData = rawData,
                    maxHeartRate = wkType.getMaxHeartRate(),
                    storage = storage
                )
                // Today's total activity is not queried by time range
                val wkTimeSync = if (wkType == 99) {
                    // Type 99 ignores the time provider; the 0 to 0 range is never read because
                    // saveAndQuery returns early for 99.
                    0L to 0L
                } else {
                    val range = timeProvider.getRange(wkType)
                    Timber.tag(TAG).i("syncData $wkType from ${range.startTimestampSeconds} to ${range.endTimestampSeconds}")
                    range.startTimestampSeconds to range.endTimestampSeconds
                }
                // For other types, the provider's range decides which stored records are read back
                // after saving, not which records the device sends.
                saveAndQuery(syncData, wkTimeSync.first, wkTimeSync.second)
            }
    }

    /**
     * Unlike syncData, the range is given directly and the connection check runs at call time
     * rather than at subscription.
     */
    override fun syncItem(type: Int, from: Long, to: Long): Single<WKSyncData> {
        Timber.tag(TAG).i("syncItem $type from $from to $to")
        val connector: BluetoothDevice? = rawConnector.device
        val address: String? = connector?.address
        val deviceToken: String? = rawConnector.deviceToken
        if (address.isNullOrEmpty() || deviceToken.isNullOrEmpty()) {
            return Single.error(rawConnector.bleDisconnectException())
        }
        //One wk type may map to several fc types
        val fcTypes = MessageTypeCodes.toCodes(type)
        // Each FitCloud code is synced one after another, and lastOrError keeps only the final
        // emitted result. Results of earlier codes are saved but not returned. If nothing is
        // emitted, for example when every code ends in an empty Maybe, the Single fails with
        // NoSuchElementException.
        return Observable.fromIterable(fcTypes.toList())
            .concatMapMaybe { rawFcType ->
                rawConnector.dataFeature().syncItem(rawFcType)
                    .flatMapMaybe { rawData ->
                        val syncData = InternalSyncData(
                            deviceAddress = address,
                            deviceToken = deviceToken,
                            type = type,
                            rawData = rawData,
                            maxHeartRate = type.getMaxHeartRate(),
                            storage = storage
                        )
                        saveAndQuery(syncData, from, to)
                    }
            }
            .lastOrError()
    }

    /**
     * Both third-party directions only translate models through ThirdPartyDataMapper; the SDK does
     * the sending and observing.
     */
    override fun sendThirdPartyData(data: WKThirdPartyData): Completable {
        return rawSdk.deviceAbility.sendThirdPartyData(ThirdPartyDataMapper.mapToFcThirdPartyData(data))
    }

    override fun observeThirdPartyData(): Observable<WKThirdPartyData> {
        return rawSdk.deviceAbility.observeThirdPartyData().map { ThirdPartyDataMapper.mapToWkThirdPartyData(it) }
    }

    override fun reboot(): Completable {
        return rawConnector.settingsFeature().deviceReboot()
    }

    override fun reset(): Completable {
        // Bond removal starts only after the reset completes and is subscribed without keeping the
        // Disposable. Any error it raises is swallowed, so reset's own completion does not wait
        // for it or fail because of it.
        return rawConnector.settingsFeature().deviceReset().doOnComplete {
            // Remove the bond after reset, ignoring errors
            rawConnector.removeBond().onErrorComplete().subscribe()
        }
    }

    override fun shutdown(): Completable {
        return rawConnector.settingsFeature().deviceShutdown()
    }

    /**
     * Pairs an FcDeviceInfo with the dial shape taken when it was built; as a data class, equality
     * and hashCode follow both of them.
     */
    private data class InternalDeviceInfo(
        private val info: FcDeviceInfo,
        private val srcShape: FcShape
    ) : WKDeviceInfo {
        override val type: WKDeviceType = WKDeviceType.FIT_CLOUD

        /**
         * The WKShape copy is built on first access and then reused; LazyThreadSafetyMode.NONE
         * gives no guarantee if several threads read it for the first time at once.
         */
        override val shape: WKShape by lazy(LazyThreadSafetyMode.NONE) {
            WKShape(
                shape = srcShape.shape,
                width = srcShape.width,
                height = srcShape.height,
                corners = srcShape.corners
            )
        }

        override val model: String get() {
            return info.project
        }

        override val version: String get() {
            val app = info.app
            // Joins the entries at indices 5, 6 and 7 of info.app with dots, so app must have at
            // least eight entries or this read throws.
            return "${app[5]}.${app[6]}.${app[7]}"
        }

        /**
         * Only type 0 can be true, and only when the device lacks the ISOLATE_MONITOR_CONFIG
         * feature; every other type returns false.
         */
        override fun isSupport(type: Int): Boolean {
            return when (type) {
                0 -> !info.isSupportFeature(FcDeviceInfo.Feature.ISOLATE_MONITOR_CONFIG)
                else -> false
            }
        }

        /**
         * Chooses the nap algorithm when the device reports SLEEP_NAP; getSleepAlgorithm in
         * InternalSyncData applies the same rule to the device info attached to synced data.
         */
        override val sleepAlgorithm: WKSleepAlgorithm get() {
            return if (info.isSupportFeature(FcDeviceInfo.Feature.SLEEP_NAP)) {
                WKSleepAlgorithm.FITCLOUD_NAP
            } else {
                WKSleepAlgorithm.FITCLOUD_DEFAULT
            }
        }
    }

    /**
     * One FitCloud sync result tagged with the WK type it was requested as, also used as the
     * WKSyncSource handed to DataShareManager. The to* methods return null when rawData is null;
     * those that accept two FitCloud types also return null for any other type.
     */
    private class InternalSyncData(
        override val deviceAddress: String,
        override val deviceToken: String,
        val type: Int,
        val rawData: FcSyncData?,
        val maxHeartRate: Int,
        val storage: FitCloudStorage,
    ) : WKSyncSource {
        override val deviceType = WKDeviceType.FIT_CLOUD

        val rawFcType: Int
            get() = rawData?.type ?: 0

        /**
         * Wraps a converted or queried payload with this source's identity and WK type; the
         * payload's class depends on which branch of saveAndQuery built it.
         */
        fun toExternal(data: Any?): ExternalSyncData {
            return ExternalSyncData(deviceType, deviceAddress, deviceToken, type, data)
        }

        fun toHRVItems(): List<HRVItem>? {
            // Timestamps are divided by 1000 to fill the seconds field, the same conversion every
            // converter here uses.
            return rawData?.toHRV()?.map { HRVItem(timestampSeconds = it.timestamp / 1000, it.hrv) }
        }

        fun toHRVDailyItems(): List<WKHRVDaily>? {
            return rawData?.toHRVDaily()?.map {
                WKHRVDaily(
                    timestampSeconds = it.timestamp / 1000,
                    items = emptyList(),
                    baselineMin = it.baselineMin,
                    baselineMax = it.baselineMax,
                    baselineCenter = it.baselineCenter,
                    hrvAvg = it.hrvAvg
                ) }
        }

        fun toActivity(): List<WKActivityItem>? {
            // Distance is multiplied by 1000 here, while toActivityTodayAll keeps distance as is
            // and divides calories by 1000 instead, so the two sources scale these fields
            // differently.
            return rawData?.toStep()?.map {
                WKActivityItem(
                    it.timestamp / 1000,
                    it.step, it.distance.toDouble() * 1000,
                    it.calories.toDouble(),
                    0,
                    0,
                    it.sportDuration * 60 //minute to second
                )
            }
        }

        /**
         * The today total carries no timestamp of its own, so it is stamped with local midnight of
         * the current day in seconds.
         */
        fun toActivityTodayAll(): WKActivityItem? {
            return rawData?.toTodayTotal()?.let {
                WKActivityItem(
                    startOfDay(Calendar.getInstance()).time / 1000,
                    it.step,
                    it.distance.toDouble(),
                    it.calorie.toDouble() / 1000,
                    0,
                    0,
                    it.sportDuration * 60 //minute to second
                )
            }
        }

        /**
         * Mutates the given calendar to 00:00:00.000 of its day in its time zone and returns that
         * time; toActivityTodayAll passes a fresh instance, so no shared calendar is changed.
         */
        private fun startOfDay(calendar: Calendar): Date {
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar.time
        }

        /**
         * OXYGEN_MEASURE and OXYGEN results both become the same BloodOxygenItem list; the parser
         * is chosen by raw.type.
         */
        fun toBloodOxygen(): List<BloodOxygenItem>? {
            val raw = rawData ?: return null
            val oxygen: List<FcOxygenData>? = when (raw.type) {
                FcSyncDataType.OXYGEN_MEASURE -> raw.toOxygenMeasure()
                FcSyncDataType.OXYGEN -> raw.toOxygen()
                else -> null
            }
            return oxygen?.map { BloodOxygenItem(timestampSeconds = it.timestamp / 1000, it.oxygen) }
        }

        fun toBloodPressure(): List<BloodPressureItem>? {
            val raw = rawData ?: return null
            // Both blood pressure types map into identical BloodPressureItem lists; only the
            // parser differs.
            when (raw.type) {
                FcSyncDataType.BLOOD_PRESSURE_MEASURE -> {
                    return raw.toBloodPressureMeasure()
                        ?.map {
                            BloodPressureItem(
                                timestampSeconds = it.timestamp / 1000,
                                sbp = it.sbp,
                                dbp = it.dbp
                            )
                        }
                }
                FcSyncDataType.BLOOD_PRESSURE -> {
                    return raw.toBloodPressure()
                        ?.map {
                            BloodPressureItem(
                                timestampSeconds = it.timestamp / 1000,
                                sbp = it.sbp,
                                dbp = it.dbp
                            )
                        }
                }
                else -> return null
            }
        }

        fun toHeartRate(): List<HeartRateItem>? {
            val raw = rawData ?: return null
            // Resting heart rate is routed to toRestingHeartRate before the type switch because it
            // filters against a stored timestamp instead of returning every sample.
            if (raw.type == FcSyncDataType.HEART_RATE_RESTING) {
                return toRestingHeartRate()
            }
            val heartRate: List<FcHeartRateData>? = when (raw.type) {
                FcSyncDataType.HEART_RATE_MEASURE -> raw.toHeartRateMeasure()
                FcSyncDataType.HEART_RATE -> raw.toHeartRate()
                else -> null
            }
            return heartRate?.map { data -> HeartRateItem(data.timestamp / 1000, data.heartRate) }
        }

        //Keeps only the data newer than the last saved timestamp, then saves the newest timestamp.
        private fun toRestingHeartRate(): List<HeartRateItem>? {
            val raw = rawData?.toHeartRateResting()
            if (raw.isNullOrEmpty()) {
                return null
            }
            // The storage key is the address without colons, so the mark is per device; e.g.
            // "AA:BB:CC" becomes "AABBCC".
            val deviceId = deviceAddress.replace(":", "")
            val lastTime: Long? = storage.getLastTimestamp(deviceId)
            return TimeSequenceList<HeartRateItem>(raw.size).apply {
                raw.forEach {
                    val time = it.timestamp / 1000
                    // With no stored mark every sample is kept; otherwise only samples strictly
                    // after it, so a sample at exactly the saved time is not returned again.
                    if (lastTime == null || time > lastTime) {
                        add(HeartRateItem(time, it.heartRate))
                    }
                }
            }.result().also {
                // The mark moves to the last item of the result and stays unchanged when nothing
                // new was kept; it is written during conversion, before saveHeartRate runs.
                val newTime: Long? = it.lastOrNull()?.timestampSeconds
                if (newTime != null) {
                    storage.setLastTimestamp(deviceId, newTime)
                }
            }
        }

        fun toPressure(): List<PressureItem>? {
            val raw = rawData ?: return null
            val pressure: List<FcPressureData>? = when (raw.type) {
                FcSyncDataType.PRESSURE_MEASURE -> raw.toPressureMeasure()
                FcSyncDataType.PRESSURE -> raw.toPressure()
                else -> null
            }
            return pressure?.map { data -> PressureItem(data.timestamp / 1000, data.pressure) }
        }

        fun toSleep(): List<WKSleepItem>? {
            val raw = rawData?.toSleep()
            if (raw.isNullOrEmpty()) {
                return null
            }
            // expectSize, 16 per sleep record, is only what TimeSequenceList is built with; the
            // loop still adds every stage item.
            val expectSize = raw.size * 16
            // Each sleep stage becomes one item whose duration is end minus start in seconds and
            // whose belong is the parent record's timestamp; e.g. start 1,000,000 ms and end
            // 1,600,000 ms give timestamp 1000 and duration 600.
            return TimeSequenceList<WKSleepItem>(expectSize).apply {
                raw.forEach { data ->
                    data.items.forEach { item ->
                        add(
                            WKSleepItem(
                                timestampSeconds = (item.startTime / 1000),
                                type = toSleepStatus(item.status),
                                duration = ((item.endTime - item.startTime) / 1000).toInt(),
                                belong = (data.timestamp / 1000)
                            )
                        )
                    }
                }
            }.result()
        }

        //Maps the device sleep status to the WK sleep type
        private fun toSleepStatus(status: Int): Int {
            // Statuses 1 and 2 swap values, 4 becomes 3, and any other status becomes 0.
            return when (status) {
                1 -> 2
                2 -> 1
                4 -> 3
                else -> 0
            }
        }

        /**
         * Reads the device info carried inside the sync data and falls back to the default
         * algorithm when there is no raw data.
         */
        fun getSleepAlgorithm(): WKSleepAlgorithm {
            val data = rawData ?: return WKSleepAlgorithm.FITCLOUD_DEFAULT
            return if (data.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SLEEP_NAP)) {
                WKSleepAlgorithm.FITCLOUD_NAP
            } else {
                WKSleepAlgorithm.FITCLOUD_DEFAULT
            }
        }

        /**
         * Each FcSportData becomes one WKSportRecord; no record is filtered out here.
         */
        fun toSport(): List<WKSportRecord>? {
            return rawData?.toSport()
                ?.map { raw -> toSportRecord(raw) }
        }

        //The raw type is used as is when a companion sport is set
        @SportType
        private fun FcSportData.toSportType(): Int {
            // Otherwise the raw type is reduced by integer division, e.g. type 9 gives (9 - 1) / 4
            // = 2, and types 1 to 4 all give 0.
            return if (this.companionSport != FcSportData.CompanionSport.NONE) {
                this.type
            } else {
                (this.type - 1) / 4
            }
        }

        /**
         * Builds one WKSportRecord whose end time is start plus duration in seconds; the
         * statistics fields are derived only when detail items exist.
         */
        private fun toSportRecord(data: FcSportData): WKSportRecord {
            val raw = data
            val startTimeSeconds = (raw.timestamp / 1000)
            val endTimeSeconds = startTimeSeconds + raw.duration
            val rawDetails = raw.items
            val rawHrItems = raw.heartRateItems
            // Without detail items, only totals are filled and every statistic keeps its empty
            // default; heart-rate items are ignored in this case too.
            if (rawDetails.isNullOrEmpty()) {
                return WKSportRecord(
                    startTimeSeconds = startTimeSeconds,
                    type = raw.toSportType(),
                    endTimeSeconds = endTimeSeconds,
                    duration = raw.duration,
                    distance = raw.distanceMeters.toDouble(),
                    calories = raw.calories.toDouble(),
                    steps = raw.steps,
                    hrDuration = HeartRateDuration(),
                    hr = IntMaxMinAvg(),
                    cadence = IntMaxMinAvg(),
                    pace = IntMaxMinAvg(),
                    speed = FloatMaxMinAvg(),
                    details = null
                )
            } else {
                val details = ArrayList<WKSportItem>(rawDetails.size)

                //percent of max heart rate: zone0 [0-60) zone1[60-70) zone2[70-80) zone3[80-90) zone4[90-]
                val zones = IntArray(5)

                // Max trackers start at Int.MIN_VALUE and min trackers at Int.MAX_VALUE so the
                // first counted sample sets both; they are only read when the matching count is
                // above 0.
                var hrMax = Int.MIN_VALUE
                var hrMin = Int.MAX_VALUE
                var hrGtCount = 0
                var hrGtValueSum = 0

                var paceMax = Int.MIN_VALUE
                var paceMin = Int.MAX_VALUE
                var paceGtCount = 0

                var cadenceMax = Int.MIN_VALUE
                var cadenceMin = Int.MAX_VALUE
                var cadenceGtCount = 0

                // Average pace is whole-record seconds per 1000 meters, e.g. 1500 seconds over
                // 5000 meters gives 300; zero distance gives 0.
                val avgPace = if (raw.distanceMeters > 0) {
                    (raw.duration.toDouble() / raw.distanceMeters.toDouble() * 1000.0).toInt()
                } else {
                    0
                }

                // Average cadence is steps per minute over the whole record, e.g. 3600 steps in
                // 1200 seconds gives 180; it is used as the cadence average even when per-item
                // values exist.
                val avgCadence = if (raw.duration > 0) {
                    (raw.steps.toDouble() / raw.duration.toDouble() * 60.0).toInt()
                } else {
                    0
                }

                for (i in rawDetails.indices) {
                    val cur = rawDetails[i]
                    val timestampSeconds: Long
                    val duration: Int
                    // Item durations from the device are cumulative from the start, so each item's
                    // own length is the difference from the previous value, and it starts where
                    // that value ended; e.g. cumulative 60 and 150 give items at start+0 for 60 s
                    // and start+60 for 90 s. Distance, calories and steps are copied unchanged.
                    if (i == 0) {
                        duration = cur.duration
                        timestampSeconds = startTimeSeconds
                    } else {
                        duration = cur.duration - rawDetails[i - 1].duration
                        timestampSeconds = startTimeSeconds + rawDetails[i - 1].duration
                    }
                    details.add(
                        WKSportItem(
                            timestampSeconds = timestampSeconds,
                            duration = duration,
                            distance = cur.distanceMeters.toDouble(),
                            calories = cur.calories.toDouble(),
                            steps = cur.steps,
                        )
                    )
                    // Per-item cadence uses the item's steps over its own duration; items with
                    // zero or negative duration get 0 and are left out of max and min.
                    val cadence: Int
                    if (duration > 0) {
                        val stepFrequency = cur.steps.toDouble() / duration.toDouble()
                        cadence = (stepFrequency * 60.0).toInt()
                    } else {
                        cadence = 0
                    }
                    if (cadence > 0) {
                        cadenceGtCount++
                        if (cadenceMax < cadence) {
                            cadenceMax = cadence
                        }
                        if (cadenceMin > cadence) {
                            cadenceMin = cadence
                        }
                    }
                    // Per-item pace, e.g. 70 seconds over 200 meters gives 350; items without
                    // distance get 0 and stay out of max and min.
                    val pace: Int = if (cur.distanceMeters > 0) {
                        val pace = duration.toDouble() / cur.distanceMeters.toDouble() * 1000.0
                        pace.toInt()
                    } else {
                        0
                    }
                    if (pace > 0) {
                        paceGtCount++
                        if (paceMax < pace) {
                            paceMax = pace
                        }
                        if (paceMin > pace) {
                            paceMin = pace
                        }
                    }
                }

                val hrItems: ArrayList<WKSportHeartRateItem> = ArrayList<WKSportHeartRateItem>()
                // Heart-rate items use the same cumulative-duration rule as the detail items, and
                // each also adds its duration to one zone bucket.
                rawHrItems?.forEachIndexed { index, item ->
                    val timestampSeconds: Long
                    val duration: Int
                    if (index == 0) {
                        duration = item.duration
                        timestampSeconds = startTimeSeconds
                    } else {
                        duration = item.duration - rawHrItems[index - 1].duration
                        timestampSeconds = startTimeSeconds + rawHrItems[index - 1].duration
                    }

                    val hr = item.heartRate

                    hrItems.add(
                        WKSportHeartRateItem(
                            timestampSeconds = timestampSeconds,
                            duration = duration,
                            hr = hr,
                        )
                    )

                    //计算zone
                    val zone = (hr.toFloat() / maxHeartRate.toFloat() * 10f).toInt() - 5
                    // The zone index is tenths of maxHeartRate minus 5, clamped to 0..4; with
                    // maxHeartRate 190 and hr 150, 150/190*10 = 7.89, truncated to 7, minus 5
                    // gives zone 2, so the duration goes to aerobic. Readings under 60 percent,
                    // including 0, land in zone 0.
                    zones[min(max(zone, 0), 4)] += duration

                    // Only positive readings count toward max, min and the integer average, so
                    // readings of 0 do not lower the average but still add time to zone 0.
                    if (hr > 0) {
                        hrGtCount++
                        hrGtValueSum += hr
                        if (hrMax < hr) {
                            hrMax = hr
                        }
                        if (hrMin > hr) {
                            hrMin = hr
                        }
                    }
                }

                // Rope skipping and rowing machine data are serialized to JSON strings; if both
                // are present, rawExtra keeps only the rope skipping one.
                val ropeSkippingData = raw.ropeSkippingData
                val ropeSkippingExtra = if (ropeSkippingData != null) {
                    // If it is a rope skipping sports.
                    JSONObject()
                        .put("count", ropeSkippingData.count)
                        .put("tripRope", ropeSkippingData.tripRope)
                        .put("maxJump", ropeSkippingData.maxJump)
                        .toString()
                } else {
                    null
                }
                val rowingMachineData = raw.rowingMachineData
                val rowingMachineExtra = if (rowingMachineData != null) {
                    // If it is a rowing machine sports.
                    JSONObject()
                        .put("count", rowingMachineData.count)
                        .put("avg_freq", rowingMachineData.avgFreq)
                        .put("max_freq", rowingMachineData.maxFreq)
                        .put("min_freq", rowingMachineData.minFreq)
                        .toString()
                } else {
                    null
                }
                val rawExtra = ropeSkippingExtra ?: rowingMachineExtra

                // When no item had a positive pace, max, min and avg all take the whole-record
                // average, so pace2Speed still gets filled values; cadence uses the same fallback
                // below, while heart rate falls back to an empty IntMaxMinAvg.
                val paceMaxMinAvg = if (paceGtCount > 0) IntMaxMinAvg(paceMax, paceMin, avgPace) else IntMaxMinAvg(
                    avgPace,
                    avgPace,
                    avgPace
                )

                // Unlike the no-details branch, this record also carries heart-rate items, lap
                // display configs and the JSON extra.
                return WKSportRecord(
                    startTimeSeconds = startTimeSeconds,
                    type = raw.toSportType(),
                    endTimeSeconds = startTimeSeconds + raw.duration,
                    duration = raw.duration,
                    distance = raw.distanceMeters.toDouble(),
                    calories = raw.calories.toDouble(),
                    steps = raw.steps,
                    hrDuration = HeartRateDuration(
                        warmUp = zones[0],
                        fatBurning = zones[1],
                        aerobic = zones[2],
                        anaerobic = zones[3],
                        heartLimit = zones[4]
                    ),
                    hr = if (hrGtCount > 0) IntMaxMinAvg(max = hrMax, min = hrMin, avg = hrGtValueSum / hrGtCount) else IntMaxMinAvg(),
                    cadence = if (cadenceGtCount > 0) IntMaxMinAvg(cadenceMax, cadenceMin, avgCadence) else IntMaxMinAvg(
                        avgCadence,
                        avgCadence,
                        avgCadence
                    ),
                    pace = paceMaxMinAvg,
                    speed = IntMaxMinAvg.pace2Speed(paceMaxMinAvg),
                    details = details,
                    hrItems = hrItems,
                    rawLaps = raw.displayConfigs?.toList(),
                    rawExtra = rawExtra,
                )
            }
        }

        fun toTemperature(): List<TemperatureItem>? {
            val raw = rawData ?: return null
            // Both temperature types feed one list; body and wrist values become body and skin
            // temperature.
            val temperature: List<FcTemperatureData>? = when (raw.type) {
                FcSyncDataType.TEMPERATURE -> raw.toTemperature()
                FcSyncDataType.TEMPERATURE_MEASURE -> raw.toTemperatureMeasure()
                else -> null
            }
            return temperature?.map {
                TemperatureItem(
                    timestampSeconds = it.timestamp / 1000,
                    bodyTemperature = it.body,
                    skinTemperature = it.wrist
                )
            }
        }

    }

    /**
     * The when is exhaustive over the four alarm types, so a new SDK enum value will not compile
     * here until it is mapped.
     */
    private fun convertAlarmType(fcType: FcHeartRateAlarm.Type): WKHeartRateAlarmType {
        return when (fcType) {
            FcHeartRateAlarm.Type.EXERCISE_MAX -> WKHeartRateAlarmType.EXERCISE_MAX
            FcHeartRateAlarm.Type.EXERCISE_MIN -> WKHeartRateAlarmType.EXERCISE_MIN
            FcHeartRateAlarm.Type.RESTING_MAX -> WKHeartRateAlarmType.RESTING_MAX
            FcHeartRateAlarm.Type.RESTING_MIN -> WKHeartRateAlarmType.RESTING_MIN
        }
    }

    /**
     * Converts the source for its WK type, saves it through DataShareManager, then reads back the
     * stored records between from and to. andThen subscribes to the query only after the save
     * completes, and callers receive the read result, not the just-synced items.
     */
    private fun saveAndQuery(src: InternalSyncData, from: Long, to: Long): Maybe<WKSyncData> {
        val megrer: DataShareManager = dataShareManager.value
        val wkType: Int = src.type
        // Today's total skips storage and is returned as converted, so from and to are ignored for
        // it.
        if (wkType == 99) {
            return Maybe.just(src.toExternal(src.toActivityTodayAll()))
        }

        // Types sharing a branch, such as 3, 4 and 9, use the same converter and save/query pair;
        // the WK type passed along tells them apart in storage.
        return when (wkType) {
            // HRV items and HRV daily summaries come from different fc types
            20 -> when (src.rawFcType) {
                // Raw HRV samples are saved and answered with daily HRV read back. An HRV_DAILY
                // result only stores summaries and completes empty, so syncData emits nothing for
                // it. Any other code ends in an IllegalStateException.
                FcSyncDataType.HRV -> {
                    megrer.saveHRVItems(src, src.type, src.toHRVItems())
                        .andThen(megrer.getHRVDaily(src, src.type, from, to))
                        .map<WKSyncData> { query -> src.toExternal(query) }
                        .toMaybe()
                }
                FcSyncDataType.HRV_DAILY -> {
                    megrer.saveHRVSummary(src, src.type, src.toHRVDailyItems())
                        .andThen(Maybe.empty())
                }
                else -> Maybe.error(IllegalStateException("Unexpected rawFcType for WK HRV: ${src.rawFcType}"))
            }
            1 -> {
                megrer.saveActivity(src, wkType, src.toActivity())
                    .andThen(megrer.getActivity(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            2 -> {
                megrer.saveSleep(src, wkType, src.toSleep())
                    .andThen(megrer.getSleepDaily(src, src.type, from, to, src.getSleepAlgorithm()))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            3, 4, 9 -> {
                megrer.saveHeartRate(src, wkType, src.toHeartRate())
                    .andThen(megrer.getHeartRate(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            5, 11 -> {
                megrer.saveBloodOxygen(src, wkType, src.toBloodOxygen())
                    .andThen(megrer.getBloodOxygen(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            6, 10 -> {
                megrer.saveBloodPressure(src, wkType, src.toBloodPressure())
                    .andThen(megrer.getBloodPressure(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            7, 12 -> {
                megrer.savePressure(src, wkType, src.toPressure())
                    .andThen(megrer.getPressure(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            8 -> {
                megrer.saveSport(src, wkType, src.toSport(), false)
                    .andThen(megrer.getSport(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            13, 14 -> {
                megrer.saveTemperature(src, wkType, src.toTemperature())
                    .andThen(megrer.getTemperature(src, src.type, from, to))
                    .map<WKSyncData> { query -> src.toExternal(query) }
                    .toMaybe()
            }
            // Unsupported type
            else -> Maybe.just(src.toExternal(null))
        }
    }

    /**
     * Only type 8 yields a nonzero value, and that value is the divisor of the zone split in
     * toSportRecord.
     */
    private fun Int.getMaxHeartRate(): Int {
        // Only sport records use the max heart rate
        if (this == 8) {
            //公式：最大心率=220-年龄
            val max = rawConnector.configFeature().extensionConfig.maxHeartRateThreshold
            // When the configured threshold is 0, 220 is used; age is subtracted in both cases,
            // e.g. threshold 0 and age 30 give 190, and threshold 200 and age 30 give 170.
            val defaultMax = if (max == 0) 220 else max
            return defaultMax - internalConnector.getAge()
        } else {
            return 0
        }
    }

}
