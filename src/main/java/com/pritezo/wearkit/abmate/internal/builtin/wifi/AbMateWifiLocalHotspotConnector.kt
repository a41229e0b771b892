/*
 * Starts a hotspot on the phone. For each hotspot it reports, the glasses get its name and
 * password, and the code waits for them to report the hotspot Wi-Fi state.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Observable

/**
 * The phone opens a hotspot and the glasses join it.
 */
internal class AbMateWifiLocalHotspotConnector(connector: InternalConnector) : AbMateWifiConnector(connector) {

    override fun establishConnection(mode: Mode): Observable<Connection> {
        return LocalHotspotConnector(connector.application).establishConnection().switchMap { hotspot ->
            val wifiMode = ABMateManager.WifiMode.LOCAL_HOTSPOT
            // mergeWith subscribes the state wait alongside the config send, so a state report
            // that arrives while the config is still being sent is not missed.
            val joined = awaitWifiState(wifiMode).mergeWith(prepare(wifiMode, hotspot.ssid, hotspot.password, mode))
            val connection = joined.andThen(endpointAddress(mode)).map { Connection(false, hotspot.ownerIp, it) }
            // never keeps this inner stream, and the link-lost watch beside it, alive after its
            // one Connection, until the outer stream emits again or is disposed.
            Observable.merge(connection.toObservable().concatWith(Observable.never()), observeLinkLost())
        }
    }
}
