/*
 * Opens a local hotspot on the phone, sends its SSID and password to the device, starts a file
 * pull, and turns the value read back by getWifiSsid into a Connection with the hotspot owner IP.
 * That Connection stream is merged with observeWifiConnection, and an error from either source
 * ends the returned stream.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiBleRetriever
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.rx.listenThen
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/**
 * Wifi Connector in Local Hotspot mode.
 */
internal class FcWifiLocalHotspotConnector(connector: FcConnectorImpl, cmd: WifiBleRetriever) :
    FcWifiConnector(connector, cmd) {

    override fun establishConnection(): Observable<Connection> {
        val hotspotConnector = LocalHotspotConnector(context)
        // Only the first hotspot must arrive within 60 s, and later ones have no limit. When a new
        // hotspot is emitted, switchMap disposes the old pipeline and sends the new credentials
        // again.
        return hotspotConnector.establishConnection()
            .mapError(HotspotErrorMapper)
            .timeout(
                Observable.timer(HOTSPOT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS),
                HotspotNeverObservable,
            )
            .switchMap { hotspot ->
                val ssidSingle = cmd.getWifiSsid(-1L)
                // The device is sent the phone's hotspot credentials (wifi mode 0)
                val completable = cmd.setWifiConfig(0, hotspot.ssid, hotspot.password)
                    .andThen(cmd.startPullFile())
                // ssidSingle is built before the config is sent and is given to listenThen with
                // the completable and a 30000 ms limit. After its single Connection, never() keeps
                // this branch open.
                val fileAddressObservable = ssidSingle.listenThen(
                    completable,
                    TimeUnit.SECONDS.toMillis(WAIT_FILE_ADDRESS_TIMEOUT_SECONDS),
                ).map { fileAddress ->
                    Connection(false, hotspot.ownerIp, fileAddress)
                }.toObservable().concatWith(Observable.never())
                Observable.merge(
                    fileAddressObservable,
                    cmd.observeWifiConnection(),
                )
            }
    }

    companion object {
        internal const val HOTSPOT_CONNECT_TIMEOUT_SECONDS = 60L
        internal const val WAIT_FILE_ADDRESS_TIMEOUT_SECONDS = 30L
    }
}
