/*
 * Declares a store for synced health data with a save and a read for each measure, keyed by the
 * WKSyncSource and a dataType Int and read back over a start and end given in seconds. Saves
 * return Completable and reads return Single, so callers chain them in Rx. Some reads return
 * shaped data rather than the stored items: activity totals, sleep dailies built by an algorithm,
 * HRV dailies and sport summaries. release closes the store.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.apis.model.data.WKSportSummary
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.base.model.data.HRVItem
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Stores the data that the kits sync from the devices, per device ([WKSyncSource]) and data type,
 * and reads it back by time range (seconds).
 */
interface DataShareManager {

    /**
     * items is nullable, and the same source and dataType pair is what getActivity is given to
     * find the items again.
     */
    fun saveActivity(source: WKSyncSource, dataType: Int, items: List<WKActivityItem>?): Completable
    /**
     * The range bounds are in seconds, not the milliseconds that WKTimeAbility.setTime takes.
     */
    fun getActivity(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKActivityItem>>

    /** The sums of the activity in the range. */
    fun getActivityTotal(source: WKSyncSource, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<WKActivityItem>

    /**
     * Stores the raw sleep items; they are read back only as dailies, through getSleepDaily.
     */
    fun saveSleep(source: WKSyncSource, dataType: Int, items: List<WKSleepItem>?): Completable
    /**
     * This is the only read that takes a WKSleepAlgorithm, so the same stored items can be turned
     * into dailies by different algorithms.
     */
    fun getSleepDaily(
        source: WKSyncSource,
        dataType: Int,
        startTimestampSeconds: Long,
        endTimestampSeconds: Long,
        algorithm: WKSleepAlgorithm,
    ): Single<List<WKSleepDaily>>

    /**
     * Heart rate, blood oxygen, blood pressure, pressure and temperature all follow this same save
     * and read shape, with item types from the base model package.
     */
    fun saveHeartRate(source: WKSyncSource, dataType: Int, items: List<HeartRateItem>?): Completable
    fun getHeartRate(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<HeartRateItem>>

    fun saveBloodOxygen(source: WKSyncSource, dataType: Int, items: List<BloodOxygenItem>?): Completable
    fun getBloodOxygen(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<BloodOxygenItem>>

    fun saveBloodPressure(source: WKSyncSource, dataType: Int, items: List<BloodPressureItem>?): Completable
    fun getBloodPressure(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<BloodPressureItem>>

    fun savePressure(source: WKSyncSource, dataType: Int, items: List<PressureItem>?): Completable
    fun getPressure(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<PressureItem>>

    fun saveTemperature(source: WKSyncSource, dataType: Int, items: List<TemperatureItem>?): Completable
    fun getTemperature(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<TemperatureItem>>

    /**
     * HRV has two saves, one for HRVItem samples and one for WKHRVDaily summaries, and getHRVDaily
     * reads back only the daily form.
     */
    fun saveHRVItems(source: WKSyncSource, dataType: Int, items: List<HRVItem>?): Completable
    fun saveHRVSummary(source: WKSyncSource, dataType: Int, data: List<WKHRVDaily>?): Completable
    fun getHRVDaily(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKHRVDaily>>

    /** Stores the records, and with them their details unless [ignoreSportDetails]. */
    fun saveSport(source: WKSyncSource, dataType: Int, records: List<WKSportRecord>?, ignoreSportDetails: Boolean): Completable
    fun getSport(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKSportRecord>>
    /**
     * Returns WKSportSummary values for the range instead of the full WKSportRecord list that
     * getSport returns.
     */
    fun getSportSummary(source: WKSyncSource, dataType: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<List<WKSportSummary>>

    /** Closes the store. */
    fun release()
}
