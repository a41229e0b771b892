package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

/**
 * Brings up a Wi-Fi link to the glasses for one [Mode]: the glasses get the link's settings over
 * Bluetooth, report each Wi-Fi state they reach, and for a file pull announce their file server's
 * address. A [Connection] is emitted per link; the link failing ends the stream with an error.
 */
internal abstract class AbMateWifiConnector(val connector: InternalConnector) {

    /** What the link is for: pulling files, an update the glasses download, or live video. */
    sealed class Mode {
        object PullFile : Mode()
        object Ota : Mode()
        data class Rtsp(val quality: Int) : Mode()
    }

    /** One link: whether it is Wi-Fi Direct, the glasses' address and their file server's. */
    data class Connection(
        val isP2p: Boolean,
        val ownerIp: String,
        val endpointAddress: String,
    )

    protected val abMate: ABMateManager get() = connector.abMateManager

    abstract fun establishConnection(mode: Mode): Observable<Connection>

    /** Sends the link's settings, then starts what the mode needs on the glasses. */
    protected fun prepare(wifiMode: Int, ssid: String, password: String, mode: Mode): Completable =
        abMate.setWifiConfigInternal(wifiMode, ssid, password, 0).andThen(
            when (mode) {
                Mode.PullFile -> abMate.startPullFileInternal()
                Mode.Ota -> Completable.complete()
                is Mode.Rtsp -> abMate.startRtspInternal(mode.quality)
            }
        )

    /** Completes once the glasses report that their side of [wifiMode] is up. */
    protected fun awaitWifiState(wifiMode: Int): Completable =
        connector.abMateRepository.getWifiConfigState().filter { it == wifiMode }.firstOrError().ignoreElement()
            .timeout(WAIT_STATE_TIMEOUT_SECONDS, TimeUnit.SECONDS)

    /** The file server's address for a file pull; other modes need none. */
    protected fun endpointAddress(mode: Mode): Single<String> =
        if (mode == Mode.PullFile) {
            connector.abMateRepository.getWifiFileAddress().firstOrError().timeout(WAIT_STATE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } else {
            Single.just("")
        }

    /** Fails once the glasses report that the link dropped. */
    protected fun observeLinkLost(): Observable<Connection> =
        connector.abMateRepository.getWifiConfigState().filter { it == STATE_LINK_LOST }.take(1).flatMap {
            Observable.error(WKOperationException(WKOperationException.ERROR_UNKNOWN, "wifi link lost"))
        }

    /** The glasses' Wi-Fi state once their side of the mode is up, or [STATE_LINK_LOST]. */
    companion object {
        const val STATE_LINK_LOST = 0xFF
        const val WAIT_STATE_TIMEOUT_SECONDS = 30L
    }
}
