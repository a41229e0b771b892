/*
 * Picks a random group name and sends it to the glasses with an empty password. It then waits for
 * both the glasses' Wi-Fi Direct address and their P2P state. Only after that does the phone
 * connect to the address, pairing each owner IP with the file server address.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.base.wifi.P2pConnector
import io.reactivex.rxjava3.core.Observable
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * The glasses form a Wi-Fi Direct group under a name the phone picks; the phone joins it at the
 * P2P address that the glasses announce.
 */
internal class AbMateWifiP2pConnector(connector: InternalConnector) : AbMateWifiConnector(connector) {

    override fun establishConnection(mode: Mode): Observable<Connection> {
        // nextInt(10000) gives 0 to 9999, so the name runs from AbMate_0 to AbMate_9999.
        val ssid = "AbMate_${Random().nextInt(10000)}"
        val wifiMode = ABMateManager.WifiMode.P2P
        val mac = connector.abMateRepository.getWifiDirectAddress().firstOrError()
            .timeout(WAIT_STATE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        val ready = awaitWifiState(wifiMode).mergeWith(prepare(wifiMode, ssid, "", mode))
        // zipWith needs both the address and the readiness, and if either times out after 30
        // seconds the whole connection fails.
        val connection = mac.zipWith(ready.toSingleDefault(Unit)) { address, _ -> address }.flatMapObservable { address ->
            Observable.combineLatest(
                P2pConnector(connector.application).establishConnection(address, ssid),
                endpointAddress(mode).toObservable(),
            ) { ownerIp, endpoint -> Connection(true, ownerIp, endpoint) }
        }
        // The link-lost watch runs from the start, so a drop reported even before the link is up
        // ends the stream.
        return Observable.merge(connection, observeLinkLost())
    }
}
