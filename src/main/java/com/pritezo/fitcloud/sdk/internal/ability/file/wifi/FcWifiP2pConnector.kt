/*
 * Asks the device to open a P2P group under a random name with an empty password, then waits for
 * wifi state 2 while the config is sent and the file pull is started. It reads the device MAC and
 * joins the group from the phone. A Connection is built from the owner IP and the value from
 * getWifiSsid, and it is merged with observeWifiConnection.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiBleRetriever
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.rx.listenThen
import com.pritezo.wearkit.base.wifi.P2pConnector
import io.reactivex.rxjava3.core.Observable
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Wifi Connector in P2p mode.
 */
internal class FcWifiP2pConnector(connector: FcConnectorImpl, cmd: WifiBleRetriever) :
    FcWifiConnector(connector, cmd) {

    override fun establishConnection(): Observable<Connection> {
        // Random name for the P2P group
        val ssid = "WearKitDb_${Random().nextInt(10000)}"
        val waitOpenCompletable = cmd.waitForWifiState(2, -1L)
        val completable = cmd.setWifiConfig(2, ssid, "")
            .andThen(cmd.startPullFile())
        val fileAddressObservable = waitOpenCompletable
            .listenThen(completable, TimeUnit.SECONDS.toMillis(WAIT_P2P_OPEN_TIMEOUT_SECONDS))
            .andThen(cmd.getWifiMac())
            .flatMapObservable { mac ->
                val p2pConnector = P2pConnector(context)
                // combineLatest emits only after both the P2P join and getWifiSsid have emitted.
                // The 120 s limit covers just that first Connection, not the earlier state wait or
                // the MAC read.
                Observable.combineLatest(
                    p2pConnector.establishConnection(mac, ssid)
                        .mapError(P2pErrorMapper),
                    cmd.getWifiSsid(-1L).toObservable(),
                    P2pConnectionCombiner,
                ).timeout(
                    Observable.timer(P2P_COMBINE_TIMEOUT_SECONDS, TimeUnit.SECONDS),
                    P2pNeverObservable,
                )
            }
        return Observable.merge(
            fileAddressObservable,
            cmd.observeWifiConnection(),
        )
    }

    internal companion object {
        internal const val WAIT_P2P_OPEN_TIMEOUT_SECONDS = 30L
        internal const val P2P_COMBINE_TIMEOUT_SECONDS = 120L
    }
}
