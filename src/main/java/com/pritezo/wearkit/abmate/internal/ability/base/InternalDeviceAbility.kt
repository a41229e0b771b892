/*
 * Serves the device API over an InternalConnector, but only third-party data actually travels to
 * and from the device. That data flows through the connector's star-burst channel: incoming bytes
 * from the repository are wrapped as WKThirdPartyData, and outgoing data is routed to the
 * connector by type. Sync calls return streams that never signal, and shutdown, reset and reboot
 * complete immediately. Device info is an empty object.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.model.WKThirdPartyData
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.model.message.WKMessage
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class InternalDeviceAbility(
    private val connector: InternalConnector,
) : WKDeviceAbility {

    /**
     * Single.never gives neither success nor error, so a caller waits until it disposes or applies
     * its own timeout.
     */
    override val syncTypes: Single<IntArray> get() {
        return Single.never()
    }

    override fun observeMessage(): Observable<WKMessage> {
        return super.observeMessage()
    }

    override fun syncData(
        timeProvider: WKSyncTimeProvider,
        vararg types: Int
    ): Observable<WKSyncData> {
        return Observable.never()
    }

    override fun observeSyncState(): Observable<Int> {
        return Observable.never()
    }

    override fun syncItem(
        type: Int, startTimestampSeconds: Long, endTimestampSeconds: Long
    ): Single<WKSyncData> {
        return Single.never()
    }

    /**
     * Stays false, matching the sync streams that never start.
     */
    override val isSyncing: Boolean
        get() = false

    override fun shutdown(): Completable {
        return Completable.complete()
    }

    override fun reset(): Completable {
        return Completable.complete()
    }

    override fun reboot(): Completable {
        return Completable.complete()
    }

    /**
     * A new empty object is built on each read, so two reads are not the same instance.
     */
    override val deviceInfo: WKDeviceInfo get() {
        return object : WKDeviceInfo {}
    }

    /**
     * With replay true this emits the current empty info once and completes; with false it emits
     * nothing and never completes.
     */
    override fun observeDeviceInfo(replay: Boolean): Observable<WKDeviceInfo> {
        return if (replay) {
            Observable.just(deviceInfo)
        } else {
            Observable.never()
        }
    }

    override fun observeThirdPartyData(): Observable<WKThirdPartyData> {
        // Each payload from the repository is tagged as STAR_BURST, since that is the only source
        // handled.
        return connector.abMateRepository.receiveStarBurstData().map {
            WKThirdPartyData(WKThirdPartyData.Type.STAR_BURST, it)
        }
    }

    override fun sendThirdPartyData(data: WKThirdPartyData): Completable {
        // The when has no else branch, so the compiler requires each Type value to be covered here
        // before this compiles.
        return when (data.type) {
            WKThirdPartyData.Type.STAR_BURST -> {
                connector.sendStarBurstData(data.data)
            }
        }
    }
}
