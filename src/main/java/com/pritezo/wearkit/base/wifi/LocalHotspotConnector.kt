package com.pritezo.wearkit.base.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import io.reactivex.rxjava3.core.Observable
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Opens a local-only hotspot on the phone for a device to join: emits its name, password and the
 * phone's address on it, and closes it when disposed.
 */
class LocalHotspotConnector(private val context: Context) {

    data class Connection(val ssid: String, val password: String, val ownerIp: String)

    /**
     * The hotspot could not be opened ([reason] as Android gives it). [suggestDisableWifi]: the
     * phone cannot keep its own Wi-Fi connection beside the hotspot.
     */
    class LocalHotspotException(val reason: Int, val suggestDisableWifi: Boolean) :
        Exception("local hotspot failed, reason:$reason")

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.O)
    fun establishConnection(): Observable<Connection> = Observable.create { emitter ->
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var reservation: WifiManager.LocalOnlyHotspotReservation? = null
        wifiManager.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
            override fun onStarted(started: WifiManager.LocalOnlyHotspotReservation) {
                if (emitter.isDisposed) {
                    started.close()
                    return
                }
                reservation = started
                val (ssid, password) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    started.softApConfiguration.let { it.ssid.orEmpty() to it.passphrase.orEmpty() }
                } else {
                    started.wifiConfiguration.let { (it?.SSID).orEmpty() to (it?.preSharedKey).orEmpty() }
                }
                emitter.onNext(Connection(ssid, password, ownIp() ?: DEFAULT_HOTSPOT_IP))
            }

            override fun onStopped() {
                emitter.tryOnError(LocalHotspotException(-1, false))
            }

            override fun onFailed(reason: Int) {
                emitter.tryOnError(LocalHotspotException(reason, reason == ERROR_INCOMPATIBLE_MODE))
            }
        }, Handler(Looper.getMainLooper()))
        emitter.setCancellable { reservation?.close() }
    }

    companion object {
        const val DEFAULT_HOTSPOT_IP = "192.168.43.1"

        /** The phone's IPv4 address on its hotspot (or other soft AP) interface. */
        internal fun ownIp(prefixes: List<String> = listOf("ap", "swlan", "softap", "wlan1")): String? =
            runCatching {
                NetworkInterface.getNetworkInterfaces().toList()
                    .filter { nif -> prefixes.any { nif.name.startsWith(it) } }
                    .flatMap { it.inetAddresses.toList() }
                    .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
            }.getOrNull()
    }
}
