/*
 * Requests a Wi-Fi network matching the SSID and WPA2 passphrase from ConnectivityManager and
 * turns its callbacks into an Observable. When the network is available, the device address is
 * read from its link properties and emitted with the Network. Unavailability, loss or a missing
 * address end the stream with WifiStationException, and disposal unregisters the callback. The
 * retry variant resubscribes, so every attempt makes a fresh network request.
 */
package com.pritezo.wearkit.base.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/**
 * Joins the phone to a device's own access point and emits the device's address on it (its DHCP
 * server, else its gateway); the network is released when disposed.
 */
class WifiStationConnector(private val context: Context) {

    data class Connection(val network: Network, val ownerIp: String)

    class WifiStationException(message: String) : Exception(message)

    @RequiresApi(Build.VERSION_CODES.Q)
    fun establishConnection(ssid: String, password: String): Observable<Connection> = Observable.create { emitter ->
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * Internet capability is removed so the request can match an access point that offers no
         * internet.
         */
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build())
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val link = cm.getLinkProperties(network)
                val owner = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) link?.dhcpServerAddress?.hostAddress else null)
                    ?: link?.routes?.firstNotNullOfOrNull { it.gateway?.takeUnless { g -> g.isAnyLocalAddress }?.hostAddress }
                if (owner != null) emitter.onNext(Connection(network, owner))
                else emitter.tryOnError(WifiStationException("no address on $ssid"))
            }

            override fun onUnavailable() {
                emitter.tryOnError(WifiStationException("$ssid unavailable"))
            }

            override fun onLost(network: Network) {
                emitter.tryOnError(WifiStationException("$ssid lost"))
            }
        }
        cm.requestNetwork(request, callback)
        emitter.setCancellable { runCatching { cm.unregisterNetworkCallback(callback) } }
    }

    /** As [establishConnection], tried up to [MAX_RETRIES] more times, [RETRY_DELAY_SECONDS] apart. */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun establishConnectionWithRetry(ssid: String, password: String): Observable<Connection> =
        establishConnection(ssid, password).retryWhen { errors ->
            errors.zipWith(Observable.range(1, MAX_RETRIES + 1)) { error, count ->
                if (count > MAX_RETRIES) throw error
                // Errors pair with counts 1 to 3: the first two wait two seconds and resubscribe,
                // the third has count 3, above MAX_RETRIES, and is rethrown, so at most three
                // attempts are made.
                count
            }.flatMap { Observable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS) }
        }

    private companion object {
        const val MAX_RETRIES = 2
        const val RETRY_DELAY_SECONDS = 2L
    }
}
