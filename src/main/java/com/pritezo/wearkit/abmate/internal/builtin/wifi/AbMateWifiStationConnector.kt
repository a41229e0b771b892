package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.base.wifi.WifiStationConnector
import io.reactivex.rxjava3.core.Observable

/**
 * The glasses open an access point named after their Bluetooth address and the phone joins it.
 */
internal class AbMateWifiStationConnector(connector: InternalConnector) : AbMateWifiConnector(connector) {

    override fun establishConnection(mode: Mode): Observable<Connection> {
        val ssid = SSID_PREFIX + (connector.device?.address?.replace(":", "")?.uppercase() ?: "")
        val wifiMode = ABMateManager.WifiMode.STATION
        val ready = awaitWifiState(wifiMode).mergeWith(prepare(wifiMode, ssid, PASSWORD, mode))
        val connection = ready.andThen(
            Observable.combineLatest(
                WifiStationConnector(connector.application).establishConnectionWithRetry(ssid, PASSWORD),
                endpointAddress(mode).toObservable(),
            ) { station, endpoint -> Connection(false, station.ownerIp, endpoint) }
        )
        return Observable.merge(connection, observeLinkLost())
    }

    private companion object {
        const val SSID_PREFIX = "AbMate"
        const val PASSWORD = "12345678"
    }
}
