package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Reads the data the device recorded (steps, sleep, heart rate, ...), by type.
 */
interface ISyncAbility {

    /** The types the device can give. */
    val syncTypes: Single<IntArray>

    val isSyncing: Boolean

    /** The sync state as it changes. */
    fun observeSyncState(): Observable<Int>

    fun syncItem(type: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<WKSyncData>

    fun syncItem(type: Int, timeProvider: WKSyncTimeProvider): Single<WKSyncData>

    /** The data of every type the device gives, in the ranges of [timeProvider]. */
    fun syncData(timeProvider: WKSyncTimeProvider): Observable<WKSyncData>

    fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData>
}
