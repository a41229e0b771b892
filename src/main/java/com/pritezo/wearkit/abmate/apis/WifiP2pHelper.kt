/*
 * Exposes whether Wi-Fi Direct is on as an Rx stream, from one shared instance per process. Each
 * subscription registers its own receiver for the P2P state broadcast and unregisters it on
 * disposal. The broadcast is sticky, so the current state arrives at once, and
 * distinctUntilChanged drops repeated values.
 */
package com.pritezo.wearkit.abmate.apis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import io.reactivex.rxjava3.core.Observable

/**
 * Whether the phone's Wi-Fi Direct is on, which the glasses' P2P file transfer needs.
 */
class WifiP2pHelper private constructor(private val context: Context) {

    /** The current state (from the sticky broadcast) and each change, until disposed. */
    fun observeWifiP2pEnabled(): Observable<Boolean> = Observable.create<Boolean> { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A missing state extra counts as disabled.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED)
                emitter.onNext(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
            }
        }
        context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION))
        emitter.setCancellable { context.unregisterReceiver(receiver) }
    }.distinctUntilChanged()

    companion object {
        @Volatile
        private var instance: WifiP2pHelper? = null

        @JvmStatic
        fun getInstance(context: Context): WifiP2pHelper =
            instance ?: synchronized(this) {
                // This is checked again under the lock, and the application context is kept so the
                // singleton does not hold the caller's context.
                instance ?: WifiP2pHelper(context.applicationContext).also { instance = it }
            }
    }
}
