/*
 * Watches the connector's state and, each time it switches to connected, discovers the device's
 * GATT services, looks up the setup characteristic and passes it to a lazily created WeChatPayImpl
 * together with the connection and the device name. Each time the state switches away from
 * connected, it cancels any discovery in progress and tells the impl to disconnect. The same impl
 * instance is kept across reconnects, so one object receives every connect and disconnect call.
 * release stops watching the state and performs the same teardown.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.wechatpay

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.fitcloud.sdk.v2.features.FcConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

class WeChatPayFeature(
    context: Context,
    private val connector: FcConnectorImpl,
    private val configFeature: FcConfigFeature,
) : FcFeature {

    /**
     * Lives as long as this object, and only release disposes it.
     */
    private val stateDisposable: Disposable

    /**
     * Replaced on each discovery start; disposing it cancels a discovery that has not finished
     * yet.
     */
    @Volatile
    private var connectionDisposable: Disposable? = null

    private var impl: WeChatPayImpl? = null

    init {
        // distinctUntilChanged collapses states that map to the same boolean, so two non-connected
        // states in a row trigger only one clearConnection.
        stateDisposable = connector.observerConnectorState()
            .map { it == ConnectorState.CONNECTED }
            .distinctUntilChanged()
            .subscribe({
                if (it) {
                    Timber.tag(TAG).i("start:%s", Thread.currentThread().name)
                    startDiscovery(context)
                } else {
                    Timber.tag(TAG).i("stop:%s", Thread.currentThread().name)
                    clearConnection()
                }
            }, {
                //do nothing
            })
    }

    override fun release() {
        Timber.tag(TAG).i("release")
        stateDisposable.dispose()
        connectionDisposable?.dispose()
        impl?.onDisconnected()
    }

    private fun startDiscovery(context: Context) {
        // Cancels an earlier discovery so that a quick second connect cannot set up the impl
        // twice.
        connectionDisposable?.dispose()
        val connection = connector.connector.connection
        if (connection == null) {
            Timber.tag(TAG).w("connection is null")
            return
        }
        // onErrorComplete turns a failed discovery or a missing setup characteristic into a quiet
        // completion, so nothing is set up for that connection.
        connectionDisposable = connection.rxBleConnection
            .discoverServices()
            .flatMap { it.getCharacteristic(WeChatPayImpl.SETUP_UUID) }
            .map { NotifyCharacteristic(it) }
            .onErrorComplete()
            .subscribe(
                {
                    setupCompat(connection, it, context)
                }, {
                    //do nothing
                }
            )
    }

    private fun setupCompat(
        connection: FcConnection,
        result: NotifyCharacteristic,
        context: Context
    ) {
        Timber.tag(TAG).i("setupNewCompat")
        val deviceName = connector.connector.device?.name
        // Created on the first setup and reused for every later connection.
        val implTemp = impl ?: WeChatPayImpl(connector, context).also { impl = it }
        implTemp.onDeviceConnected(connection, result, deviceName)
    }

    private fun clearConnection() {
        connectionDisposable?.dispose()
        impl?.onDisconnected()
    }

    class NotifyCharacteristic(val notify: BluetoothGattCharacteristic)

    companion object {
        const val TAG = "Fc#Wechat pay"
    }
}
