/*
 * Has the device open an access point, named with an SSID built from its Bluetooth address and
 * protected by a new random password, and then joins it from the phone. Both values are computed
 * once per call, so the pair sent with setWifiConfig mode 1 is the pair the phone uses. The phone
 * join starts only after the state-1 wait completes, plus a further 1500 ms. Its owner IP is
 * combined with getWifiSsid into a Connection, which is merged with observeWifiConnection.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiBleRetriever
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.rx.listenThen
import com.pritezo.wearkit.base.wifi.WifiStationConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Wifi Connector in Station mode.
 */
internal class FcWifiStationConnector(connector: FcConnectorImpl, cmd: WifiBleRetriever) :
    FcWifiConnector(connector, cmd) {

    override fun establishConnection(): Observable<Connection> {
        // A null device gives a null address, which buildStationSsid turns into the fallback SSID.
        val device: BluetoothDevice? = connector.connector.device
        val deviceAddress = device?.address
        val ssid = buildStationSsid(deviceAddress)
        val password = newStationPassword()

        val deviceHotspotCompletable = cmd.waitForWifiState(1, -1L)
        // The password is 8 SecureRandom bytes formatted as 16 lowercase hex characters.
        // startPullFile runs only after setWifiConfig completes.
        val prepareCompletable: Completable =
            cmd.setWifiConfig(1, ssid, password)
                .andThen(cmd.startPullFile())
        // This is a Completable with a 30000 ms limit, and nothing after it in
        // mainConnectionObservable is subscribed until it completes.
        val fileAddressObservable: Completable =
            deviceHotspotCompletable.listenThen(
                prepareCompletable,
                TimeUnit.SECONDS.toMillis(WAIT_DEVICE_HOTSPOT_TIMEOUT_SECONDS),
            )

        val phoneHotspotDelayCompletable = Completable.timer(
            HOTSPOT_READY_WAIT_MS,
            TimeUnit.MILLISECONDS,
        )
        val wifiStationObservable: Observable<String> =
            WifiStationConnector(context).establishConnectionWithRetry(ssid, password)
                .map(StationOwnerIpExtractor)
        // The 60 s limit applies only to the first owner IP. It starts after the 1500 ms delay,
        // because andThen subscribes to the station stream only once the timer completes.
        val ownerIpObservable: Observable<String> =
            phoneHotspotDelayCompletable.andThen(
                wifiStationObservable
                    .mapError(StationErrorMapper)
                    .timeout(
                        Observable.timer(
                            STATION_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS,
                        ),
                        StationNeverObservable,
                    ),
            )

        // combineLatest subscribes to both sources at once, so getWifiSsid, which is passed 30
        // without conversion, runs alongside the delay. A Connection appears once both have
        // emitted.
        val mainConnectionObservable: Observable<Connection> =
            fileAddressObservable.andThen(
                Observable.combineLatest(
                    ownerIpObservable,
                    cmd.getWifiSsid(WAIT_FILE_ADDRESS_TIMEOUT_SECONDS).toObservable(),
                    StationConnectionCombiner,
                ),
            )
        return Observable.merge(
            mainConnectionObservable,
            cmd.observeWifiConnection(),
        )
    }

    internal companion object {
        internal const val WAIT_DEVICE_HOTSPOT_TIMEOUT_SECONDS = 30L
        internal const val STATION_CONNECT_TIMEOUT_SECONDS = 60L
        internal const val WAIT_FILE_ADDRESS_TIMEOUT_SECONDS = 30L

        internal const val STATION_SSID_PREFIX = "WearKit"
        internal const val STATION_SSID_FALLBACK = "WearKitUnknown"
        /**
         * A new random password for each connection. The same password is sent to the device and
         * used by the phone to join.
         */
        internal fun newStationPassword(): String =
            ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        // Delay after the device has set up its AP before the phone connects to it
        internal const val HOTSPOT_READY_WAIT_MS = 1500L

        /**
         * Strips ':' and '-' and uppercases the rest, which must then be exactly 12 hex
         * characters. A 17-character colon-separated address therefore gives a 19-character SSID,
         * 7 of them from the prefix. A null address, a wrong length or a non-hex character logs a
         * warning and returns WearKitUnknown.
         */
        internal fun buildStationSsid(deviceAddress: String?): String {
            val normalizedAddress = deviceAddress
                ?.replace(":", "")
                ?.replace("-", "")
                ?.uppercase()
            val hasValidAddress = !normalizedAddress.isNullOrEmpty() &&
                normalizedAddress.length == 12 &&
                normalizedAddress.all { char ->
                    char.isDigit() || char in 'A'..'F'
                }
            if (!hasValidAddress) {
                Timber.tag("Fc#WifiStation").w("invalid device address, fallback ssid:%s", STATION_SSID_FALLBACK)
                return STATION_SSID_FALLBACK
            }
            return STATION_SSID_PREFIX + normalizedAddress
        }
    }
}
