package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgMeasureEvent
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * The syncData overloads chain down to syncData(priority, vararg types). syncData() uses NORMAL,
 * and syncData(priority) passes no types. syncItem(type) likewise defaults to NORMAL. Sport
 * real-time calls made after startSportRealTime take the same sportTimeId.
 */
interface FcDataFeature {

    /**
     * Check whether it is exiting the sleep monitor
     */
    fun willExitSleepMonitor(): Boolean

    /**
     * Request sync types
     */
    val syncTypes: Single<IntArray>

    /**
     * Is data syncing
     */
    val isSyncing: Boolean

    /**
     * Sync data times by type
     */
    val syncDataTimes: Map<Int, Int>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sync data with priority. High priority tasks preempt low priority tasks.
     * @param types sync order of types.
     */
    fun syncData(priority: FcPriority, vararg types: Int): Observable<FcSyncData>

    /**
     * Sync data with priority, see [syncData].
     */
    fun syncData(priority: FcPriority): Observable<FcSyncData> {
        // Spreading an empty IntArray selects the vararg overload with zero types. A bare
        // syncData(priority) here would resolve to this same method and recurse without end.
        return syncData(priority, *IntArray(0))
    }

    /**
     * Sync data with normal priority, see [syncData].
     */
    fun syncData(): Observable<FcSyncData> {
        // The named argument resolves to the one-parameter overload rather than the vararg one,
        // because Kotlin prefers a candidate that needs no vararg.
        return syncData(priority = FcPriority.NORMAL)
    }

    /**
     * Sync data with priority. High priority tasks preempt low priority tasks.
     */
    fun syncItem(type: Int, priority: FcPriority): Single<FcSyncData>

    /**
     * Sync data with priority, see [syncItem].
     */
    fun syncItem(type: Int): Single<FcSyncData> {
        // This forwards to the abstract two-argument overload, defaulting to NORMAL as syncData()
        // does.
        return syncItem(type, priority = FcPriority.NORMAL)
    }

    /**
     *  Sync state
     */
    fun observerSyncState(): Observable<Int>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start HealthType real time data
     */
    fun openHealthRealTimeData(healthType: Int): Observable<FcHealthDataResult>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start HealthType real time data for the given minutes
     */
    fun openHealthRealTimeData(healthyType: Int, minute: Int): Observable<FcHealthDataResult>


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start ECG real time data
     */
    fun openEcgRealTimeData(): Observable<IntArray>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Measure ECG
     */
    fun openEcgMeasure(): Observable<FcEcgMeasureEvent>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sport real-time data changed
     */
    fun observerSportRealTimeData(): Observable<FcSportRealTimeData>

    /**
     * Sport real-time status changed
     */
    fun observerSportRealTimeStatus(): Observable<FcSportRealTimeStatus>

    /**
     * Request sport real-time status
     */
    fun requestSportRealTimeStatus(): Single<FcSportRealTimeStatus>

    /**
     * Request sport real-time display config
     */
    fun requestSportRealTimeDisplayConfigs(sportType: Int): Single<IntArray>

    /**
     * Start sport real-time
     *
     * @param sportTimeId Id of the sport
     * @param sportType   Sport type
     */
    fun startSportRealTime(sportTimeId: Int, sportType: Int): Completable

    /**
     * Stop sport real-time
     *
     * @param sportTimeId same to [startSportRealTime]
     */
    fun stopSportRealTime(sportTimeId: Int): Completable

    /**
     * Pause sport real-time
     *
     * @param sportTimeId    same to [startSportRealTime]
     * @param durationSecond Current sports time in seconds
     */
    fun pauseSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean>

    /**
     * Resume sport real-time
     *
     * @param sportTimeId    same to [startSportRealTime]
     * @param durationSecond Current sports time in seconds
     */
    fun resumeSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean>

    /**
     * Report sport real-time data
     *
     * @param sportTimeId    same to [startSportRealTime]
     * @param distance       Current sports distance
     * @param calorie        Current sports calorie
     * @param pace           Current sports pace
     * @param durationSecond Current sports time in seconds
     * @param steps          Step
     */
    fun reportSportRealTimeData(sportTimeId: Int, distance: Float, calorie: Int, pace: Int, durationSecond: Int, steps: Int = 0): Completable
}
