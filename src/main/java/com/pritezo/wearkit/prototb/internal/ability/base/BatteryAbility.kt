package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.model.WKBattery
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._BatteryInfo
import com.pritezo.wearkit.prototb.internal.requestPacket
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber

internal class BatteryAbility(val connector: PbConnector) : WKBatteryAbility {

    private fun parseBattery(packet: ProtocolPacket): WKBattery {
        val batteryInfo = _BatteryInfo.parseFrom(packet.data)
        // Only a charging value of 1 counts as charging.
        return WKBattery(batteryInfo.charging == 1, batteryInfo.level)
    }

    /**
     * The stream is shared, so all observers use one upstream. It merges a request made on each
     * connection with pushed battery packets (cmd 3, key 9). A pushed packet that fails to parse
     * is logged and skipped instead of emitting an error, so the stream continues.
     */
    private val batteryChanges: Observable<WKBattery> = Observable.merge(observeBatteryState(), connector.packetObservable
        .filter { it.cmd == 3.toByte() && it.key == 9.toByte() }
        .flatMap {
            try {
                Observable.just(parseBattery(it))
            } catch (e: Exception) {
                Timber.w(e)
                Observable.empty<WKBattery>()
            }
        }).share()

    /**
     * defer reads the state at subscribe time, so an already-connected device triggers a request
     * immediately. switchMap drops any pending request or retry when CONNECTED is emitted again.
     */
    private fun observeBatteryState(): Observable<WKBattery> {
        return Observable
            .defer { connector.connector.observeState().startWithItem(connector.connector.state) }
            .filter { it == ConnectorState.CONNECTED }
            .switchMap {
                requestBattery().toObservable()
                    .retryWhen { errors -> errors.flatMap(RetryDelayFunction) }
            }
    }

    override fun observeBatteryChange(): Observable<WKBattery> {
        return batteryChanges
    }

    override fun requestBattery(): Single<WKBattery> {
        return requestPacket(connector, ProtocolPacket(3, 9)).map { packet ->
            parseBattery(packet)
        }
    }
}
