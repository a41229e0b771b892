/*
 * Forwards each WKConnector call to the connector of the kit currently held in
 * kitManager.proxySubject, so callers keep one connector while the underlying kit changes. Getters
 * and actions read proxySubject.value at call time and throw NullPointerException when no kit has
 * been emitted yet. Observers switchMap over the subject, so subscribers move to the new kit's
 * streams on every switch. The bond and reconnect settings are cached here and replayed in
 * connect, because switchKit may hand back a kit whose connector never received the earlier
 * setters.
 */
package com.pritezo.wearkit.core

import android.bluetooth.BluetoothDevice
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Cached settings; each setter writes here before forwarding, so a later connect can copy them
 * onto a newly selected kit.
 */
internal class ProxyConnector(val kitManager: ProxyWearKit) : WKConnector {

    private var autoCreateBond: Boolean = true

    private var autoReconnectMode: AutoReconnectMode = AutoReconnectMode.BALANCED

    private var autoReconnectInterval: Int = 5

    override fun isAutoCreateBond(): Boolean = autoCreateBond

    /**
     * The local value is updated before the forward, so it is kept even if the !! throws because
     * no kit exists yet.
     */
    override fun setAutoCreateBond(autoCreateBond: Boolean) {
        this.autoCreateBond = autoCreateBond
        kitManager.proxySubject.value!!.connector.setAutoCreateBond(autoCreateBond)
    }

    override fun setAutoReconnectMode(mode: AutoReconnectMode) {
        autoReconnectMode = mode
        kitManager.proxySubject.value!!.connector.setAutoReconnectMode(mode)
    }

    override fun setAutoReconnectInterval(interval: Int) {
        autoReconnectInterval = interval
        kitManager.proxySubject.value!!.connector.setAutoReconnectInterval(interval)
    }

    /**
     * Each getter reads whichever kit proxySubject holds at that moment; after a switch the values
     * come from the new kit, not the one used earlier.
     */
    override fun getDeviceType(): WKDeviceType = kitManager.proxySubject.value!!.connector.deviceType

    override fun getDeviceToken(): String = kitManager.proxySubject.value!!.connector.deviceToken

    override fun getDevice(): BluetoothDevice? = kitManager.proxySubject.value!!.connector.device

    override fun getDeviceCanBond(): BluetoothDevice? = kitManager.proxySubject.value!!.connector.deviceCanBond

    override fun getConnectorState(): ConnectorState = kitManager.proxySubject.value!!.connector.connectorState

    override fun getDisconnectedReason(): DisconnectedReason = kitManager.proxySubject.value!!.connector.disconnectedReason

    override fun getDisconnectedCause(): DisconnectedCause = kitManager.proxySubject.value!!.connector.disconnectedCause

    override fun isBindOrLogin(): Boolean = kitManager.proxySubject.value!!.connector.isBindOrLogin

    /**
     * switchMap disposes the previous kit's stream when a new kit is emitted, so no state events
     * from a replaced kit reach subscribers.
     */
    override fun observeConnectorState(): Observable<ConnectorState> =
        kitManager.proxySubject.switchMap { kit -> kit.connector.observeConnectorState() }

    override fun observeConnectorError(): Observable<ConnectorError> =
        kitManager.proxySubject.switchMap { kit -> kit.connector.observeConnectorError() }

    /** Like the observers above, this follows kit switches. */
    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> =
        kitManager.proxySubject.switchMap { kit -> kit.connector.observeDeviceCanBond() }

    /**
     * Settings are replayed before connect so this connection attempt already uses the cached bond
     * and reconnect values on the kit chosen for the given type.
     */
    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String,
    ) {
        kitManager.switchKit(type).connector.apply {
            setAutoCreateBond(this@ProxyConnector.autoCreateBond)
            setAutoReconnectMode(this@ProxyConnector.autoReconnectMode)
            setAutoReconnectInterval(this@ProxyConnector.autoReconnectInterval)
            connect(type, address, authMode, token, userId)
        }
    }

    /**
     * Same replay order as the shorter overload; only the extra profile arguments are passed
     * through to the kit's connect.
     */
    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float,
    ) {
        kitManager.switchKit(type).connector.apply {
            setAutoCreateBond(this@ProxyConnector.autoCreateBond)
            setAutoReconnectMode(this@ProxyConnector.autoReconnectMode)
            setAutoReconnectInterval(this@ProxyConnector.autoReconnectInterval)
            connect(type, address, authMode, token, userId, sex, age, height, weight)
        }
    }

    /**
     * Acts only on the current kit; a kit replaced by an earlier switchKit is not disconnected
     * here.
     */
    override fun disconnect() {
        kitManager.proxySubject.value!!.connector.disconnect()
    }

    override fun reconnect() {
        kitManager.proxySubject.value!!.connector.reconnect()
    }

    override fun close() {
        kitManager.proxySubject.value!!.connector.close()
    }

    /**
     * The returned Single is bound to the kit current at call time; a later kit switch does not
     * redirect it.
     */
    override fun createBond(): Single<Optional<BluetoothDevice>> =
        kitManager.proxySubject.value!!.connector.createBond()

    override fun removeBond(): Single<Optional<BluetoothDevice>> =
        kitManager.proxySubject.value!!.connector.removeBond()

    override fun clear(restoreFactory: Boolean): Completable =
        kitManager.proxySubject.value!!.connector.clear(restoreFactory)

    override fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo> =
        kitManager.proxySubject.value!!.connector.syncUserInfo(info)

    override fun setUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): Completable =
        kitManager.proxySubject.value!!.connector.setUserInfo(sex, age, height, weight)
}
