/*
 * Implements the kit's device ability over a PbConnector. The device info is read from the
 * connector's device info manager and wrapped in a PbDeviceInfo on each read or emission. The
 * three system commands are each one packet sent with the connector's timed send, so each
 * Completable ends on the device's answer or on the timeout. Every sync member gives a fixed
 * answer: no types, never syncing, and a state stream that never emits.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility as DeviceAbilityFlags
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * The device itself: its info as the config store holds it, and the system commands (cmd 3,
 * keys 6 reboot, 7 shut down, 8 reset to factory settings). The watch keeps no history that the
 * kit reads back, so there is nothing to sync.
 */
internal class PbDeviceAbility(
    private val connector: PbConnector,
    private val dataShareManager: Lazy<DataShareManager>,
) : WKDeviceAbility {

    /**
     * A new wrapper on every read; it keeps the info object of that moment, so a held WKDeviceInfo
     * does not follow later updates.
     */
    override val deviceInfo: WKDeviceInfo
        get() = PbDeviceInfo(connector.deviceInfoManager.deviceInfo)

    override fun observeDeviceInfo(replay: Boolean): Observable<WKDeviceInfo> {
        // The explicit type argument makes the stream one of WKDeviceInfo rather than of the
        // private class; replay is handed to the manager as given.
        return connector.deviceInfoManager.observeDeviceInfo(replay).map<WKDeviceInfo> { PbDeviceInfo(it) }
    }

    /**
     * Packet cmd 3, key 6 with no body; the link may drop once the device reboots.
     */
    override fun reboot(): Completable = connector.sendPacketWithTimeout(ProtocolPacket(3, 6))

    override fun shutdown(): Completable = connector.sendPacketWithTimeout(ProtocolPacket(3, 7))

    override fun reset(): Completable = connector.sendPacketWithTimeout(ProtocolPacket(3, 8))

    /**
     * An empty array, so a caller finds no type to sync.
     */
    override val syncTypes: Single<IntArray>
        get() = Single.just(IntArray(0))

    override val isSyncing: Boolean
        get() = false

    override fun observeSyncState(): Observable<Int> = Observable.never()

    @Deprecated("Use syncData instead")
    override fun syncItem(type: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<WKSyncData> {
        // Fails on subscribe with WKUnsupportedException, for every type and range.
        return Single.error(WKUnsupportedException())
    }

    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData> {
        // No types means nothing to do, so it completes at once; asking for any type fails with
        // WKUnsupportedException.
        return if (types.isEmpty()) Observable.empty() else Observable.error(WKUnsupportedException())
    }

    /**
     * Wraps one _DeviceInfo message and reads each field from it on access.
     */
    private class PbDeviceInfo(private val info: _DeviceInfo) : WKDeviceInfo {
        override val type: WKDeviceType
            get() = WKDeviceType.PROTO_TB
        override val model: String
            get() = info.model
        override val version: String
            get() = info.version
        /**
         * The four shape fields are copied in the order shape, width, height, corners, with no
         * change of unit.
         */
        override val shape: WKShape
            get() = WKShape(info.shape.shape, info.shape.width, info.shape.height, info.shape.corners)

        /** [type] is a bit of the device's ability bytes. */
        override fun isSupport(type: Int): Boolean = DeviceAbilityFlags.isAbilityFlagSet(info.ability, type)
    }
}
