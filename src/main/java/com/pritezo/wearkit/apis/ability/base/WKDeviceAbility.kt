/*
 * Describes a device: its info, reboot, shutdown and reset commands, messages, third-party data
 * and data sync. The overloads funnel into two abstract calls: the provider-based syncItem
 * resolves a time range, and the type-less syncData resolves types, before each delegates.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKThirdPartyData
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.model.message.WKMessage
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKDeviceAbility : ISyncAbility {

    val deviceInfo: WKDeviceInfo

    override fun observeSyncState(): Observable<Int>

    fun observeDeviceInfo(replay: Boolean): Observable<WKDeviceInfo>

    fun reboot(): Completable
    fun shutdown(): Completable
    fun reset(): Completable

    /**
     * By default the stream never emits or completes, so subscribers wait until an implementation
     * overrides it.
     */
    fun observeMessage(): Observable<WKMessage> = Observable.never()

    fun observeThirdPartyData(): Observable<WKThirdPartyData> = Observable.never()

    /**
     * By default each call fails with WKUnsupportedException.
     */
    fun sendThirdPartyData(data: WKThirdPartyData): Completable = Completable.error(WKUnsupportedException())


    override val syncTypes: Single<IntArray>

    override val isSyncing: Boolean

    @Deprecated("Use syncData instead")
    override fun syncItem(type: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<WKSyncData>

    @Deprecated("Use syncData instead")
    override fun syncItem(type: Int, timeProvider: WKSyncTimeProvider): Single<WKSyncData> {
        // Turns the provider's per-type range into explicit second bounds for the abstract
        // overload.
        val range = timeProvider.getRange(type)
        return syncItem(type, range.startTimestampSeconds, range.endTimestampSeconds)
    }

    override fun syncData(timeProvider: WKSyncTimeProvider): Observable<WKSyncData> {
        // Resolves syncTypes first, then spreads the array into the vararg overload; for example,
        // [1, 3] becomes syncData(timeProvider, 1, 3).
        return syncTypes.flatMapObservable {
            syncData(timeProvider, *it)
        }
    }

    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData>
}
