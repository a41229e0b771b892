/*
 * Room data-access object for wearable health records: activity, sport, HRV, sleep and a shared
 * table of integer min/avg/max readings. Every insert replaces rows whose primary key already
 * exists. Every read is limited to one device address, returns an RxJava Single, and has a
 * WithToken twin that also matches the token column. The WHERE, column-list and ORDER BY fragments
 * in the companion are spliced into the @Query strings, so one edit to a fragment changes every
 * query that uses it. Most reads select an inclusive range on ts, but sport reads select on end
 * and sleep reads select on belong.
 */
package com.pritezo.wearkit.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSportSummary
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.base.model.data.HRVItem
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.TemperatureItem
import com.pritezo.wearkit.core.data.entity.ActivityItemEntity
import com.pritezo.wearkit.core.data.entity.BasicIntEntity
import com.pritezo.wearkit.core.data.entity.HRVDailyEntity
import com.pritezo.wearkit.core.data.entity.SleepItemEntity
import com.pritezo.wearkit.core.data.entity.SportRecordEntity
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
internal abstract class DataShareDao {

    /**
     * These must stay const because annotation arguments need compile-time strings. Room binds
     * :address, :token, :start and :end by parameter name, so each method using a fragment must
     * declare parameters with exactly those names. BETWEEN includes both ends: with start=100 and
     * end=200, rows with ts 100 and 200 both match.
     */
    companion object {
        const val whereAddressTime = "addr=:address AND ts BETWEEN :start AND :end"
        const val whereAddressTokenTime = "addr=:address AND token=:token AND ts BETWEEN :start AND :end"
        /**
         * Sport queries filter on the end column, so a record that started before start but ended
         * inside the range is returned. A record that started inside the range but ended after end
         * is not.
         */
        const val whereAddressEndTime = "addr=:address AND end BETWEEN :start AND :end"
        const val whereAddressTokenEndTime = "addr=:address AND token=:token AND end BETWEEN :start AND :end"
        /**
         * Room fills result objects by matching column names to property names, so each alias must
         * equal a property of WKActivityItem. A renamed property needs its alias changed here.
         */
        const val activityColumns = "ts AS timestampSeconds," +
                "steps AS steps," +
                "distance AS distance," +
                "calories AS calories," +
                "duration AS duration," +
                "number AS number," +
                "sportDur AS sportDuration"
        /**
         * An aggregate without GROUP BY always yields exactly one row, so the summary Single emits
         * even when no rows match. In that case each SUM is NULL, while timestampSeconds is still
         * the bound start value. For example, steps 300 and 500 in range give steps=800 and
         * timestampSeconds=start.
         */
        const val activitySumColumns = ":start AS timestampSeconds," +
                "SUM(steps) AS steps," +
                "SUM(distance) AS distance," +
                "SUM(calories) AS calories," +
                "SUM(duration) AS duration," +
                "SUM(number) AS number," +
                "SUM(sportDur) AS sportDuration"
        const val sleepColumns = "ts AS timestampSeconds,type AS type,duration AS duration,belong AS belong"
        /**
         * The stored type and end columns are renamed to the sportType and endTimestampSeconds
         * properties of WKSportSummary.
         */
        const val sportSummaryColumns = "ts AS timestampSeconds," +
                "type AS sportType," +
                "end AS endTimestampSeconds," +
                "duration AS duration," +
                "distance AS distance," +
                "calories AS calories," +
                "steps AS steps"

        /**
         * This fragment is appended after the WHERE clause and must stay last, because the
         * aggregate summary queries leave it out entirely.
         */
        const val orderByTsAsc = "ORDER BY ts ASC"
    }

    /**
     * With REPLACE, an incoming row whose primary key matches a stored one deletes and rewrites
     * it, so re-syncing the same records does not duplicate them. The Completable completes once
     * the whole list is written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertActivityItems(items: List<ActivityItemEntity>): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSportRecords(items: List<SportRecordEntity>): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertHrvDailies(items: List<HRVDailyEntity>): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSleepItems(items: List<SleepItemEntity>): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertBasicInts(items: List<BasicIntEntity>): Completable

    /**
     * Returns the individual rows in the range, oldest first. getActivitySummary returns their
     * totals as a single item.
     */
    @Query("SELECT $activityColumns FROM ActivityItemEntity WHERE $whereAddressTime $orderByTsAsc")
    abstract fun getActivityItems(address: String, start: Long, end: Long): Single<List<WKActivityItem>>

    @Query("SELECT $activityColumns FROM ActivityItemEntity WHERE $whereAddressTokenTime $orderByTsAsc")
    abstract fun getActivityItemsWithToken(address: String, start: Long, end: Long, token: String): Single<List<WKActivityItem>>

    @Query("SELECT $activitySumColumns FROM ActivityItemEntity WHERE $whereAddressTime")
    abstract fun getActivitySummary(address: String, start: Long, end: Long): Single<WKActivityItem>

    @Query("SELECT $activitySumColumns FROM ActivityItemEntity WHERE $whereAddressTokenTime")
    abstract fun getActivitySummaryWithToken(address: String, start: Long, end: Long, token: String): Single<WKActivityItem>

    /**
     * Unlike the range reads, this matches one exact belong value. Pass a value obtained from
     * getSleepBelongs to get that day's rows, ordered by ts.
     */
    @Query("SELECT $sleepColumns FROM SleepItemEntity WHERE addr=:address AND belong=:belong $orderByTsAsc")
    abstract fun getSleepItems(address: String, belong: Long): Single<List<WKSleepItem>>

    @Query("SELECT $sleepColumns FROM SleepItemEntity WHERE addr=:address AND token=:token AND belong=:belong $orderByTsAsc")
    abstract fun getSleepItemsWithToken(address: String, belong: Long, token: String): Single<List<WKSleepItem>>

    /**
     * The days (belong values) in the range that hold sleep rows, each once.
     */
    @Query("SELECT DISTINCT(belong) FROM SleepItemEntity WHERE addr=:address AND belong BETWEEN :start AND :end ORDER BY belong ASC")
    abstract fun getSleepBelongs(address: String, start: Long, end: Long): Single<List<Long>>

    /**
     * Same as getSleepBelongs, but only rows stored under the given token are considered.
     */
    @Query("SELECT DISTINCT(belong) FROM SleepItemEntity WHERE addr=:address AND token=:token AND belong BETWEEN :start AND :end ORDER BY belong ASC")
    abstract fun getSleepBelongsWithToken(address: String, start: Long, end: Long, token: String): Single<List<Long>>

    /**
     * Filters on end but orders by ts (the start), so records come back in start order.
     */
    @Query("SELECT $sportSummaryColumns FROM SportRecordEntity WHERE $whereAddressEndTime $orderByTsAsc")
    abstract fun getSportSummaries(address: String, start: Long, end: Long): Single<List<WKSportSummary>>

    @Query("SELECT $sportSummaryColumns FROM SportRecordEntity WHERE $whereAddressTokenEndTime $orderByTsAsc")
    abstract fun getSportSummariesWithToken(address: String, start: Long, end: Long, token: String): Single<List<WKSportSummary>>

    /**
     * SELECT * returns whole entities, including columns such as speed that the summary projection
     * leaves out.
     */
    @Query("SELECT * FROM SportRecordEntity WHERE $whereAddressEndTime $orderByTsAsc")
    abstract fun getSportRecords(address: String, start: Long, end: Long): Single<List<SportRecordEntity>>

    @Query("SELECT * FROM SportRecordEntity WHERE $whereAddressTokenEndTime $orderByTsAsc")
    abstract fun getSportRecordsWithToken(address: String, start: Long, end: Long, token: String): Single<List<SportRecordEntity>>

    /**
     * No rtype filter is applied, so a timestamp stored under several rtype values appears only
     * once.
     */
    @Query("SELECT DISTINCT(ts) FROM HRVDailyEntity WHERE $whereAddressTime $orderByTsAsc")
    abstract fun getHrvDailyTimestamps(address: String, start: Long, end: Long): Single<List<Long>>

    @Query("SELECT DISTINCT(ts) FROM HRVDailyEntity WHERE $whereAddressTokenTime $orderByTsAsc")
    abstract fun getHrvDailyTimestampsWithToken(address: String, start: Long, end: Long, token: String): Single<List<Long>>

    /**
     * Rows are limited to a single rtype, passed as type, within the ts range.
     */
    @Query("SELECT * FROM HRVDailyEntity WHERE $whereAddressTime AND rtype=:type $orderByTsAsc")
    abstract fun getHrvDailies(address: String,
                               start: Long,
                               end: Long,
                               type: Int): Single<List<HRVDailyEntity>>

    @Query("SELECT * FROM HRVDailyEntity WHERE $whereAddressTokenTime AND rtype=:type $orderByTsAsc")
    abstract fun getHrvDailiesWithToken(address: String,
                                        start: Long,
                                        end: Long,
                                        type: Int,
                                        token: String): Single<List<HRVDailyEntity>>


    /**
     * ROUND with no digit argument rounds to the nearest whole number, e.g. 45.6 becomes 46.0. The
     * ts column is aliased to timestamp, not timestampSeconds, to match the HRVItem property.
     */
    @Query("SELECT " +
            "ts AS timestamp," +
            "ROUND(baselineMax) AS baselineMax," +
            "ROUND(baselineMin) AS baselineMin," +
            "ROUND(baselineCenter) AS baselineCenter," +
            "ROUND(hrvAvg) AS hrvAvg " +
            "FROM HRVDailyEntity " +
            "WHERE $whereAddressTime AND rtype=:type $orderByTsAsc")
    abstract fun getHrvItems(address: String,
                             start: Long,
                             end: Long,
                             type: Int): Single<List<HRVItem>>

    @Query("SELECT " +
            "ts AS timestamp," +
            "ROUND(baselineMax) AS baselineMax," +
            "ROUND(baselineMin) AS baselineMin," +
            "ROUND(baselineCenter) AS baselineCenter," +
            "ROUND(hrvAvg) AS hrvAvg " +
            "FROM HRVDailyEntity " +
            "WHERE $whereAddressTokenTime AND rtype=:type $orderByTsAsc")
    abstract fun getHrvItemsWithToken(address: String,
                                      start: Long,
                                      end: Long,
                                      type: Int,
                                      token: String): Single<List<HRVItem>>

    /**
     * Query pressure list
     */
    @Query("SELECT ts AS timestamp,rtype AS type,ROUND(min/100.0,2) AS min,ROUND(avg/100.0,2) AS avg,ROUND(max/100.0,2) AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTime AND type=:type $orderByTsAsc")
    /**
     * Values are stored as integers scaled by 100. Dividing by 100.0 forces real division and
     * ROUND keeps two decimals, e.g. a stored 1234 reads as 12.34, whereas an integer division
     * 1234/100 would give 12. The filter compares the argument with the type column, while the
     * returned type property is taken from rtype.
     */
    abstract fun getPressureItems(address: String,
                                  start: Long,
                                  end: Long,
                                  type: Int): Single<List<PressureItem>>

    @Query("SELECT ts AS timestamp,rtype AS type,ROUND(min/100.0,2) AS min,ROUND(avg/100.0,2) AS avg,ROUND(max/100.0,2) AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTokenTime AND type=:type $orderByTsAsc")
    abstract fun getPressureItemsWithToken(address: String,
                                           start: Long,
                                           end: Long,
                                           type: Int,
                                           token: String): Single<List<PressureItem>>

    /**
     * Query temperature list
     */
    @Query("SELECT ts AS timestamp,rtype AS type,ROUND(min/10.0,1) AS min,ROUND(avg/10.0,1) AS avg,ROUND(max/10.0,1) AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTime AND type=:type $orderByTsAsc")
    /**
     * Values are stored scaled by 10 and read back with one decimal, e.g. a stored 365 becomes
     * 36.5.
     */
    abstract fun getTemperatureItems(address: String,
                                     start: Long,
                                     end: Long,
                                     type: Int): Single<List<TemperatureItem>>

    @Query("SELECT ts AS timestamp,rtype AS type,ROUND(min/10.0,1) AS min,ROUND(avg/10.0,1) AS avg,ROUND(max/10.0,1) AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTokenTime AND type=:type $orderByTsAsc")
    abstract fun getTemperatureItemsWithToken(address: String,
                                              start: Long,
                                              end: Long,
                                              type: Int,
                                              token: String): Single<List<TemperatureItem>>

    /**
     * Query heart rate list
     */
    @Query("SELECT ts AS timestamp,rtype AS type,min AS min,avg AS avg,max AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTime AND type=:type $orderByTsAsc")
    /**
     * Values come back as stored, with no scaling. The blood-oxygen and blood-pressure queries use
     * the same projection and differ only in the result type, so the type argument alone decides
     * which rows each one returns.
     */
    abstract fun getHeartRateItems(address: String,
                                   start: Long,
                                   end: Long,
                                   type: Int): Single<List<HeartRateItem>>

    @Query("SELECT ts AS timestamp,rtype AS type,min AS min,avg AS avg,max AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTokenTime AND type=:type $orderByTsAsc")
    abstract fun getHeartRateItemsWithToken(address: String,
                                            start: Long,
                                            end: Long,
                                            type: Int,
                                            token: String): Single<List<HeartRateItem>>

    /**
     * Query blood oxygen list
     */
    @Query("SELECT ts AS timestamp,rtype AS type,min AS min,avg AS avg,max AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTime AND type=:type $orderByTsAsc")
    abstract fun getBloodOxygenItems(address: String,
                                     start: Long,
                                     end: Long,
                                     type: Int): Single<List<BloodOxygenItem>>

    @Query("SELECT ts AS timestamp,rtype AS type,min AS min,avg AS avg,max AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTokenTime AND type=:type $orderByTsAsc")
    abstract fun getBloodOxygenItemsWithToken(address: String,
                                              start: Long,
                                              end: Long,
                                              type: Int,
                                              token: String): Single<List<BloodOxygenItem>>

    /**
     * Query blood pressure list
     */
    @Query("SELECT ts AS timestamp,rtype AS type,min AS min,avg AS avg,max AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTime AND type=:type $orderByTsAsc")
    abstract fun getBloodPressureItems(address: String,
                                       start: Long,
                                       end: Long,
                                       type: Int): Single<List<BloodPressureItem>>

    @Query("SELECT ts AS timestamp,rtype AS type,min AS min,avg AS avg,max AS max " +
            "FROM BasicIntEntity " +
            "WHERE $whereAddressTokenTime AND type=:type $orderByTsAsc")
    abstract fun getBloodPressureItemsWithToken(address: String,
                                                start: Long,
                                                end: Long,
                                                type: Int,
                                                token: String): Single<List<BloodPressureItem>>
}
