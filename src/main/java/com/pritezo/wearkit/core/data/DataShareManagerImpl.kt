/*
 * Stores health and workout data synced from wearable devices and reads it back, keyed by the
 * source's device address and also by its device token whenever WKWearKit.SYNC_DATA_TOKEN_ENABLED
 * is set. Each save method maps model items to entity rows and hands them to a DAO taken from one
 * database opened at construction. Each read method picks the token or tokenless DAO query and
 * subscribes it on the IO scheduler. Sleep and HRV reads do extra work: sleep summaries are
 * computed per day, and HRV dailies merge stored summaries with raw items grouped by local day.
 * Sport records also write and read a per-record detail file beside the rows, and release() closes
 * the database, so it belongs after every other call.
 */
package com.pritezo.wearkit.core.data

import android.content.Context

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.apis.model.data.WKSportSummary
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.apis.util.SportDetailReader
import com.pritezo.wearkit.apis.util.SportDetailWriter
import com.pritezo.wearkit.apis.util.WKSleepHelper
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.base.model.data.HRVItem
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.TemperatureItem
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.core.data.entity.ActivityItemEntity
import com.pritezo.wearkit.core.data.entity.BasicIntEntity
import com.pritezo.wearkit.core.data.entity.HRVDailyEntity
import com.pritezo.wearkit.core.data.entity.SleepItemEntity
import com.pritezo.wearkit.core.data.entity.SportRecordEntity

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Calendar

import timber.log.Timber

/**
 * Implements DataShareManager on top of DataShareDatabase; one instance owns one open database for
 * its whole life.
 */
internal class DataShareManagerImpl(private val context: Context) : DataShareManager {

    /**
     * Every query and insert in this class goes through this DAO, which is assigned in init from
     * the database below.
     */
    private val syncDao: DataShareDao
    /**
     * Built once from the given context and shared by all calls; it is closed only by release().
     */
    private val database: DataShareDatabase = DataShareDatabase.buildDatabase(context)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so database is
     * already set here; moving this block above that property would read it before it is assigned.
     */
    init {
        syncDao = database.getDataShareDao()
    }

    /**
     * dataType is not passed to either query here, so activity rows are matched on address, time
     * range and, when the flag is on, token. The flag is read on every call, so changing it
     * affects later reads.
     */
    override fun getActivity(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKActivityItem>> {
        val itemsSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getActivityItemsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, source.deviceToken)
        } else {
            syncDao.getActivityItems(source.deviceAddress, startTimestampSeconds, endTimestampSeconds)
        }
        // subscribeOn moves the DAO query off the subscriber's thread onto the IO scheduler.
        return itemsSingle
            .subscribeOn(Schedulers.io())
    }

    /**
     * Returns one aggregated item for the whole range rather than a list; the aggregation is done
     * by the chosen DAO query.
     */
    override fun getActivityTotal(source: WKSyncSource, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<WKActivityItem> {
        val itemSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getActivitySummaryWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, source.deviceToken)
        } else {
            syncDao.getActivitySummary(source.deviceAddress, startTimestampSeconds, endTimestampSeconds)
        }
        return itemSingle.subscribeOn(Schedulers.io())
    }

    /**
     * Unlike activity, the vital-sign reads also filter on dataType. The if expression yields
     * either Single, and the trailing subscribeOn applies to whichever branch was chosen.
     */
    override fun getBloodOxygen(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<BloodOxygenItem>> {
        return if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getBloodOxygenItemsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType, source.deviceToken)
        } else {
            syncDao.getBloodOxygenItems(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType)
        }.subscribeOn(Schedulers.io())
    }

    override fun getBloodPressure(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<BloodPressureItem>> {
        return if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getBloodPressureItemsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType, source.deviceToken)
        } else {
            syncDao.getBloodPressureItems(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType)
        }.subscribeOn(Schedulers.io())
    }

    override fun getHeartRate(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<HeartRateItem>> {
        return if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getHeartRateItemsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType, source.deviceToken)
        } else {
            syncDao.getHeartRateItems(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Widens the requested range to whole local days before querying. For example, a start at
     * 14:30 becomes 00:00:00 of that day and an end at 09:00 becomes 23:59:59 of its day, so the
     * days at both edges come back complete.
     */
    override fun getHRVDaily(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKHRVDaily>> {
        // One Calendar is shared by both helpers; each helper resets timeInMillis before using it,
        // so the second result does not depend on the first.
        val calendar = Calendar.getInstance()

        val startDay = startOfDaySeconds(calendar, startTimestampSeconds)
        val endDay = endOfDaySeconds(calendar, endTimestampSeconds)

        val dailiesSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getHrvDailiesWithToken(source.deviceAddress, startDay, endDay, dataType, source.deviceToken)
        } else {
            syncDao.getHrvDailies(source.deviceAddress, startDay, endDay, dataType)
        }

        val itemsSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getHrvItemsWithToken(source.deviceAddress, startDay, endDay, dataType, source.deviceToken)
        } else {
            syncDao.getHrvItems(source.deviceAddress, startDay, endDay, dataType)
        }

        // zip waits for both queries and builds the dailies only once both lists have arrived; if
        // either query fails, the returned Single fails with it.
        return Single.zip(dailiesSingle, itemsSingle, BiFunction<List<HRVDailyEntity>, List<HRVItem>, List<WKHRVDaily>> { dailies, items ->
            buildHrvDaily(dailies, items)
        }).subscribeOn(Schedulers.io())
    }

    override fun getPressure(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<PressureItem>> {
        return if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getPressureItemsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType, source.deviceToken)
        } else {
            syncDao.getPressureItems(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType)
        }.subscribeOn(Schedulers.io())
    }

    override fun getSleepDaily(
        source: WKSyncSource,
        dataType: Int,
        startTimestampSeconds: Long,
        endTimestampSeconds: Long,
        algorithm: WKSleepAlgorithm
    ): Single<List<WKSleepDaily>> {
        // The days that stored sleep items belong to decide which days get a sleep summary.
        val timestampsSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getSleepBelongsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, source.deviceToken)
        } else {
            syncDao.getSleepBelongs(source.deviceAddress, startTimestampSeconds, endTimestampSeconds)
        }
        // Only the first query is subscribed on IO here; the per-day queries below get their own
        // subscribeOn.
        return timestampsSingle
            .subscribeOn(Schedulers.io())
            .flatMap { timestamps ->
                if (timestamps.isEmpty()) {
                    Single.just(emptyList<WKSleepDaily>())
                } else {
                    // concatMapSingle runs one query per day in sequence and keeps the results in
                    // the same order as the returned day timestamps.
                    Observable.fromIterable(timestamps)
                        .concatMapSingle { timestamp ->
                            val itemsSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
                                // Each day's items are fetched by that day's belong timestamp
                                // rather than by the caller's range, so a night that started
                                // before startTimestampSeconds is still included whole.
                                syncDao.getSleepItemsWithToken(source.deviceAddress, timestamp, source.deviceToken)
                            } else {
                                syncDao.getSleepItems(source.deviceAddress, timestamp)
                            }
                            // Produces one WKSleepDaily for each returned day, computed from that
                            // day's items with the caller's chosen algorithm.
                            itemsSingle.map { items ->
                                WKSleepHelper.calculate(timestamp, items, algorithm)
                            }
                        }
                        .toList()
                        .subscribeOn(Schedulers.io())
                }
            }
    }

    /**
     * As with activity, dataType is not used in the query. Each row is turned back into a
     * WKSportRecord and then filled from its detail file.
     */
    override fun getSport(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKSportRecord>> {
        val recordsSingle = if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getSportRecordsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, source.deviceToken)
        } else {
            syncDao.getSportRecords(source.deviceAddress, startTimestampSeconds, endTimestampSeconds)
        }
        return recordsSingle.subscribeOn(Schedulers.io())
            .map { items ->
                val reader = SportDetailReader()
                // Sized to the row count, since exactly one record is produced per row.
                val list = ArrayList<WKSportRecord>(items.size)
                for (e in items) {
                    // When the stored speed is not valid, speed is derived from the stored pace
                    // with IntMaxMinAvg.pace2Speed; otherwise the stored speed is kept as is.
                    val item = WKSportRecord(
                        e.ts,
                        e.type,
                        e.end,
                        e.duration,
                        e.distance,
                        e.calories,
                        e.steps,
                        e.hrDur,
                        e.heartRate,
                        e.cadence,
                        e.pace,
                        if (e.speed.isValid) e.speed else IntMaxMinAvg.pace2Speed(e.pace),
                        e.items,
                        rawExtra = e.extra
                    )
                    // The detail file is looked up by the row's start timestamp and address, the
                    // same pair saveSport uses to choose the file when it writes the details.
                    reader.read(item, FileUtil.getSportDetailFile(context, e.ts, e.addr))
                    list += item
                }
                list
            }
    }

    override fun getSportSummary(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKSportSummary>> {
        return if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getSportSummariesWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, source.deviceToken)
        } else {
            syncDao.getSportSummaries(source.deviceAddress, startTimestampSeconds, endTimestampSeconds)
        }.subscribeOn(Schedulers.io())
    }

    override fun getTemperature(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<TemperatureItem>> {
        return if (WKWearKit.SYNC_DATA_TOKEN_ENABLED) {
            syncDao.getTemperatureItemsWithToken(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType, source.deviceToken)
        } else {
            syncDao.getTemperatureItems(source.deviceAddress, startTimestampSeconds, endTimestampSeconds, dataType)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Exceptions from close are logged with Timber and swallowed, so release() itself does not
     * throw them.
     */
    override fun release() {
        try {
            database.close()
        } catch (t: Exception) {
            Timber.w(t)
        }
    }

    /**
     * A null or empty list completes at once without touching the database. Entities are built on
     * the caller's thread, and only the insert runs on IO.
     */
    override fun saveActivity(source: WKSyncSource, dataType: Int, items: List<WKActivityItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entities = ArrayList<ActivityItemEntity>(items.size)
            for (item in items) {
                // The device type is stored as its enum ordinal, so reordering that enum's
                // constants would change what already-stored rows mean.
                entities += ActivityItemEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.steps,
                    item.distance,
                    item.calories,
                    item.duration,
                    item.number,
                    item.sportDuration
                )
            }
            syncDao.insertActivityItems(entities)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Blood oxygen, blood pressure, HRV items, heart rate, pressure and temperature all go through
     * BasicIntEntity and insertBasicInts, each passing its own dataType and value fields.
     */
    override fun saveBloodOxygen(source: WKSyncSource, dataType: Int, items: List<BloodOxygenItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<BasicIntEntity>(items.size)
            for (item in items) {
                entityItems += BasicIntEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.oxygen
                )
            }
            syncDao.insertBasicInts(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Blood pressure passes two values, systolic then diastolic, where single-value kinds pass
     * one.
     */
    override fun saveBloodPressure(source: WKSyncSource, dataType: Int, items: List<BloodPressureItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<BasicIntEntity>(items.size)
            for (item in items) {
                entityItems += BasicIntEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.sbp,
                    item.dbp
                )
            }
            syncDao.insertBasicInts(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Raw HRV items stored here are the ones getHRVDaily later groups by day and attaches to each
     * daily.
     */
    override fun saveHRVItems(source: WKSyncSource, dataType: Int, items: List<HRVItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<BasicIntEntity>(items.size)
            for (item in items) {
                entityItems += BasicIntEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.hrv
                )
            }
            syncDao.insertBasicInts(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Only the baseline fields and the average are stored per day. The per-day item list is
     * rebuilt on read from the raw HRV rows saved by saveHRVItems.
     */
    override fun saveHRVSummary(source: WKSyncSource, dataType: Int, data: List<WKHRVDaily>?): Completable {
        return if (!data.isNullOrEmpty()) {
            val entities = ArrayList<HRVDailyEntity>(data.size)
            for (item in data) {
                entities += HRVDailyEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.baselineMin,
                    item.baselineMax,
                    item.baselineCenter,
                    item.hrvAvg
                )
            }
            syncDao.insertHrvDailies(entities)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    override fun saveHeartRate(source: WKSyncSource, dataType: Int, items: List<HeartRateItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<BasicIntEntity>(items.size)
            for (item in items) {
                entityItems += BasicIntEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.heartRate
                )
            }
            syncDao.insertBasicInts(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    override fun savePressure(source: WKSyncSource, dataType: Int, items: List<PressureItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<BasicIntEntity>(items.size)
            for (item in items) {
                // Stored as hundredths, as the queries read them (divided by 100).
                entityItems += BasicIntEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    item.pressure * 100
                )
            }
            syncDao.insertBasicInts(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Each row keeps item.belong, the day key that getSleepDaily later lists and queries by.
     */
    override fun saveSleep(source: WKSyncSource, dataType: Int, items: List<WKSleepItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<SleepItemEntity>(items.size)
            for (item in items) {
                entityItems += SleepItemEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.belong,
                    item.timestampSeconds,
                    item.type,
                    item.duration
                )
            }
            syncDao.insertSleepItems(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Detail files are written inside Single.create, which is subscribed on IO, so the file writes
     * run off the caller's thread. All files are written before the rows are inserted. With
     * ignoreSportDetails set, only the rows are stored.
     */
    override fun saveSport(source: WKSyncSource, dataType: Int, records: List<WKSportRecord>?, ignoreSportDetails: Boolean): Completable {
        return if (!records.isNullOrEmpty()) {
            Single.create<List<SportRecordEntity>> { emitter ->
                val entityItems = ArrayList<SportRecordEntity>(records.size)
                for (item in records) {
                    if (!ignoreSportDetails) {
                        // The file is keyed by the record's start timestamp and the source
                        // address, matching the lookup getSport makes when reading.
                        val sportDetailFile = FileUtil.getSportDetailFile(context, item.timestampSeconds, source.deviceAddress)
                        SportDetailWriter.write(item, sportDetailFile)
                    }
                    entityItems += SportRecordEntity(
                        source.deviceType.ordinal,
                        source.deviceAddress,
                        source.deviceToken,
                        dataType,
                        item.timestampSeconds,
                        item.sportType,
                        item.endTimestampSeconds,
                        item.duration,
                        item.distance,
                        item.calories,
                        item.steps,
                        item.heartRateDuration,
                        item.heartRate,
                        item.cadence,
                        item.pace,
                        item.speed,
                        null,
                        item.extraJson
                    )
                }
                // The whole list is emitted once, so flatMapCompletable inserts every record in a
                // single DAO call.
                emitter.onSuccess(entityItems)
            }
                .subscribeOn(Schedulers.io())
                .flatMapCompletable { items ->
                    syncDao.insertSportRecords(items)
                }
        } else {
            Completable.complete()
        }
    }

    /**
     * Null or empty input completes at once, as in the other save methods.
     */
    override fun saveTemperature(source: WKSyncSource, dataType: Int, items: List<TemperatureItem>?): Completable {
        return if (!items.isNullOrEmpty()) {
            val entityItems = ArrayList<BasicIntEntity>(items.size)
            for (item in items) {
                // Temperatures are stored as tenths in integer columns, truncated toward zero, as
                // the queries read them (divided by 10); for example, 36.578 degrees is stored as 365.
                entityItems += BasicIntEntity(
                    source.deviceType.ordinal,
                    source.deviceAddress,
                    source.deviceToken,
                    dataType,
                    item.timestampSeconds,
                    (item.bodyTemperature * 10).toInt(),
                    (item.skinTemperature * 10).toInt()
                )
            }
            syncDao.insertBasicInts(entityItems)
                .subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }
    }

    /**
     * Returns local midnight, in the Calendar's default time zone, of the day containing the
     * timestamp. It mutates the Calendar passed in.
     */
    private fun startOfDaySeconds(calendar: Calendar, timestampSeconds: Long): Long {
        calendar.timeInMillis = timestampSeconds * 1_000L
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis / 1_000L
    }

    /**
     * Adds one calendar DATE rather than 86,400 seconds, so on a day with a daylight-saving shift
     * the end still falls just before the next local midnight.
     */
    private fun endOfDaySeconds(calendar: Calendar, timestampSeconds: Long): Long {
        calendar.timeInMillis = timestampSeconds * 1_000L
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DATE, 1)
        // Subtracting one second gives the last second of the day, 23:59:59, instead of the next
        // day's midnight.
        return calendar.timeInMillis / 1_000L - 1
    }

    /**
     * Averages only positive HRV values. The Long total keeps large sums from overflowing Int, and
     * integer division truncates. For example, [40, 0, 60] gives 100 / 2 = 50, and a list with no
     * positive values gives 0.
     */
    private fun average(values: List<HRVItem>): Int {
        var total = 0L
        var count = 0
        for (item in values) {
            if (item.hrv > 0) {
                total += item.hrv
                count++
            }
        }
        return if (count > 0) (total / count).toInt() else 0
    }

    // Groups raw HRV items by day; days without a stored summary get one built from the items' average.
    private fun buildHrvDaily(dailies: List<HRVDailyEntity>, items: List<HRVItem>): List<WKHRVDaily> {
        // A fresh Calendar is used here; it is separate from the one in getHRVDaily.
        val calendar = Calendar.getInstance()
        // LinkedHashMap keeps days in the order they are first seen among the items.
        val grouped = LinkedHashMap<Long, MutableList<HRVItem>>()
        for (item in items) {
            // Items are keyed by local midnight, so they line up with a stored daily only when
            // that daily's ts is the same local midnight.
            val startOfDay = startOfDaySeconds(calendar, item.timestampSeconds)
            grouped.getOrPut(startOfDay) { ArrayList() } += item
        }

        val result = ArrayList<WKHRVDaily>(dailies.size + grouped.size)
        // Records each day that already has an entry, so the second loop does not add a duplicate
        // for it.
        val seen = HashSet<Long>(dailies.size)
        for (daily in dailies) {
            seen += daily.ts
            result += WKHRVDaily(
                daily.ts,
                grouped[daily.ts] ?: emptyList(),
                daily.baselineMin,
                daily.baselineMax,
                daily.baselineCenter,
                daily.hrvAvg
            )
        }
        for ((day, values) in grouped) {
            // add returns false for days already covered by a stored summary. For example, with a
            // stored summary for day A and items on days A and B, only B is built here.
            if (seen.add(day)) {
                // Built days have zero baselines and an average computed from their own items.
                result += WKHRVDaily(day, values, 0, 0, 0, average(values))
            }
        }
        // Stored and built entries can interleave, so the result is sorted by day; lists of zero
        // or one entry skip the sort.
        if (result.size > 1) {
            result.sortBy { it.timestampSeconds }
        }
        return result
    }
}
