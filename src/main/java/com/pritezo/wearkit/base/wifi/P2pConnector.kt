/*
 * Turns a Wi-Fi Direct connect into an Observable of group-owner addresses. A receiver for
 * connection-change broadcasts is registered before the connect request, and every broadcast
 * queries connection info again, emitting only while a group is formed, so one subscription may
 * emit many times. A refused request ends the stream with P2pException; disposal unregisters the
 * receiver, removes the group and closes the channel if it is closeable.
 */
package com.pritezo.wearkit.base.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

/**
 * Joins the Wi-Fi Direct group of a device (its P2P [mac], the group named [ssid]) and emits the
 * group owner's address each time the group forms; leaves it when disposed.
 */
class P2pConnector(private val context: Context) {

    class P2pException(val reason: Int) : Exception("wifi p2p failed, reason:$reason")

    @SuppressLint("MissingPermission")
    fun establishConnection(mac: String, ssid: String): Observable<String> = Observable.create { emitter ->
        val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        val channel = manager?.initialize(context, context.mainLooper, null)
        /**
         * Without a manager or a channel the stream fails with P2P_UNSUPPORTED, and no receiver or
         * cancellable is set.
         */
        if (manager == null || channel == null) {
            emitter.tryOnError(P2pException(WifiP2pManager.P2P_UNSUPPORTED))
            return@create
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                manager.requestConnectionInfo(channel) { info ->
                    val owner = info?.groupOwnerAddress?.hostAddress
                    if (info?.groupFormed == true && owner != null) emitter.onNext(owner)
                }
            }
        }
        context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        Timber.tag("P2pConnector").i("connect %s group:%s", mac, ssid)
        manager.connect(channel, WifiP2pConfig().apply { deviceAddress = mac }, object : WifiP2pManager.ActionListener {
            // Success only means the request was accepted; the address arrives later through the
            // receiver.
            override fun onSuccess() {}

            override fun onFailure(reason: Int) {
                emitter.tryOnError(P2pException(reason))
            }
        })
        emitter.setCancellable {
            // Unregister errors are swallowed so the group is still removed and the channel
            // closed.
            runCatching { context.unregisterReceiver(receiver) }
            manager.removeGroup(channel, null)
            (channel as? AutoCloseable)?.close()
        }
    }
}
