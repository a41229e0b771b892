/*
 * Tracks the system default network with one ConnectivityManager callback and reports its loss and
 * validated state to the constructor lambdas. The callback's closure holds the tracked network and
 * the last reported availability. So onChanged fires only on a real change, and onLost fires only
 * for the tracked network. Call start before stop; a repeated start or a repeated stop does
 * nothing.
 */
package com.pritezo.aikit.mltcloud.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import timber.log.Timber

/**
 * 监听系统默认网络变化，并跟踪当前默认网络。
 *
 * stop 为幂等。
 *
 * @param onLost 当前默认网络丢失。
 * @param onChanged 默认网络可用性变化。
 */
internal class MltAsrNetworkWatcher(
    private val context: Context,
    private val onLost: () -> Unit,
    private val onChanged: (available: Boolean) -> Unit = {},
) {
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** 注册默认网络回调；已注册时为 no-op。 */
    fun start() {
        if (callback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        var currentNetwork: Network? = null
        // This is null until the first report, so the first update always calls onChanged, even
        // when the value is false.
        var available: Boolean? = null
        fun update(next: Boolean) {
            if (available == next) return
            available = next
            onChanged(next)
        }
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // When the default network switches to another one, unavailable is reported at
                // once. The new network counts as available only after a validated capability
                // change arrives for it.
                if (currentNetwork != null && currentNetwork != network) {
                    update(false)
                }
                currentNetwork = network
                Timber.tag(TAG).i("stream: 默认网络可用")
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (currentNetwork != network) return
                update(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            }

            override fun onLost(network: Network) {
                if (currentNetwork != network) return
                currentNetwork = null
                Timber.tag(TAG).w("stream: 默认网络丢失")
                onLost()
                update(false)
            }
        }
        try {
            cm.registerDefaultNetworkCallback(networkCallback)
            // The callback is stored only after registration succeeds. So a failed start can be
            // retried, and stop stays a no-op.
            callback = networkCallback
        } catch (t: Throwable) { Timber.tag(TAG).w("stream: 网络监听注册失败 type=%s", t.javaClass.simpleName) }
    }

    /** 反注册；未 start 或已 stop 为 no-op（幂等）。 */
    fun stop() {
        val cb = callback ?: return
        callback = null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching { cm.unregisterNetworkCallback(cb) }
    }
}
