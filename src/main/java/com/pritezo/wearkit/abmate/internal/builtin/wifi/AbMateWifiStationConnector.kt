package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.base.wifi.WifiStationConnector
import io.reactivex.rxjava3.core.Observable
import java.security.SecureRandom

/**
 * The glasses open an access point named after their Bluetooth address and the phone joins it.
 */
internal class AbMateWifiStationConnector(connector: InternalConnector) : AbMateWifiConnector(connector) {

    override fun establishConnection(mode: Mode): Observable<Connection> {
        val ssid = SSID_PREFIX + (connector.device?.address?.replace(":", "")?.uppercase() ?: "")
        // A new random password for each connection: the same one goes to the glasses and joins.
        val password = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val wifiMode = ABMateManager.WifiMode.STATION
        val ready = awaitWifiState(wifiMode).mergeWith(prepare(wifiMode, ssid, password, mode))
        val connection = ready.andThen(
            Observable.combineLatest(
                WifiStationConnector(connector.application).establishConnectionWithRetry(ssid, password),
                endpointAddress(mode).toObservable(),
            ) { station, endpoint -> Connection(false, station.ownerIp, endpoint) }
        )
        return Observable.merge(connection, observeLinkLost())
    }

    private companion object {
        const val SSID_PREFIX = "AbMate"
    }
}
