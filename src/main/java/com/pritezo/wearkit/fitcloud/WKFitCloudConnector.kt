/*
 * Adapts a FitCloud FcConnector to the WKConnector interface by forwarding connection, bonding,
 * state and user-info calls to it. Connector errors whose throwable is an FcAuthException are
 * rewritten into a WKAuthException with a mapped reason code. The age passed to the full connect
 * or to a subscribed setUserInfo is kept locally and read back by getAge. The data helper and the
 * exercise-goal helper are each built once from the same connector and handed out through getters.
 */
package com.pritezo.wearkit.fitcloud

import android.bluetooth.BluetoothDevice

import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.fitcloud.util.ExerciseGoalHolder
import com.pritezo.wearkit.fitcloud.util.FitCloudDataHelper

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class WKFitCloudConnector(rawConnector: FcConnector) : WKConnector {

    private val connector: FcConnector = rawConnector
    private val dataHelper = FitCloudDataHelper(rawConnector)
    private val settingsHelper = ExerciseGoalHolder(rawConnector)

    /**
     * Defaults to 20, the same age the short connect overload sends. It is overwritten by the full
     * connect and when a setUserInfo call is subscribed.
     */
    private var age: Int = 20

    fun getAge(): Int {
        return age
    }

    /**
     * Reasons 1, 2, 3 and 5 keep their code. Any other reason falls to code 0, so a reason of 4
     * yields WKAuthException(0).
     */
    fun toAuthException(e: FcAuthException): WKAuthException {
        return when (e.reason.toInt()) {
            1 -> WKAuthException(1)
            2 -> WKAuthException(2)
            3 -> WKAuthException(3)
            5 -> WKAuthException(5)
            else -> WKAuthException(0)
        }
    }

    override fun getDeviceType(): WKDeviceType {
        return WKDeviceType.FIT_CLOUD
    }

    /**
     * Runs unbind, then the optional bond removal, then close, in that order. Because of
     * concatArrayDelayError, a failing unbind does not stop the later steps. The error is reported
     * only after all three have run.
     */
    override fun clear(isRemoveBond: Boolean): Completable {
        return Completable
            .concatArrayDelayError(
                connector.settingsFeature().unbindUser().ignoreElement(),
                if (isRemoveBond) {
                    connector.removeBond().ignoreElement()
                } else {
                    Completable.complete()
                },
                Completable.fromAction { connector.close() }
            )
    }

    /**
     * @see FcConnector.connect
     */
    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String
    ) {
        // Fills the profile with fixed defaults: male, age 20, height 170 and weight 50.
        connect(
            type = type,
            address = address,
            authMode = authMode,
            token = token,
            userId = userId,
            isMale = true,
            age = 20,
            height = 170f,
            weight = 50f
        )
    }

    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String,
        isMale: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ) {
        // Throws IllegalArgumentException for any other device type, before age is stored or the
        // connector is touched.
        require(type == WKDeviceType.FIT_CLOUD) { "WKFitCloudKit not match $type" }
        this.age = age
        connector.connect(
            address,
            authMode,
            token,
            userId,
            isMale,
            age,
            height,
            weight
        )
    }

    override fun reconnect() {
        connector.reconnect()
    }

    override fun setAutoReconnectMode(mode: AutoReconnectMode) {
        connector.setAutoReconnectMode(mode)
    }

    override fun setAutoReconnectInterval(intervalMs: Int) {
        connector.setAutoReconnectInterval(intervalMs)
    }

    override fun setAutoCreateBond(isAutoCreateBond: Boolean) {
        connector.setAutoCreateBond(isAutoCreateBond)
    }

    override fun disconnect() {
        connector.disconnect()
    }

    override fun close() {
        connector.close()
    }

    override fun setUserInfo(
        isMale: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ): Completable {
        // Age is updated on subscription, not on completion, so it changes even if the device then
        // rejects the info.
        return connector.setUserInfo(isMale, age, height, weight).doOnSubscribe {
            this.age = age
        }
    }

    override fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo> {
        // Any sex value other than 0 is sent as male. The returned Maybe completes empty instead
        // of emitting the updated info.
        return setUserInfo(info.sex != 0, info.age, info.height, info.weight).toMaybe()
    }

    override fun isBindOrLogin(): Boolean {
        return connector.isBindOrLogin
    }

    override fun getDeviceToken(): String? {
        return connector.deviceToken
    }

    override fun getDevice(): BluetoothDevice? {
        return connector.device
    }

    override fun getDeviceCanBond(): BluetoothDevice? {
        return connector.deviceCanBond
    }

    override fun isAutoCreateBond(): Boolean {
        return connector.isAutoCreateBond
    }

    override fun getDisconnectedCause(): DisconnectedCause {
        return connector.disconnectedCause
    }

    override fun getDisconnectedReason(): DisconnectedReason {
        return connector.disconnectedReason
    }

    override fun getConnectorState(): ConnectorState {
        return connector.connectorState
    }

    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> {
        return connector.observeDeviceCanBond()
    }

    override fun observeConnectorState(): Observable<ConnectorState> {
        // Passes the connector's observerConnectorState stream through unchanged.
        return connector.observerConnectorState()
    }

    override fun observeConnectorError(): Observable<ConnectorError> {
        // Only the throwable is replaced. Every other field of each error is copied as is.
        return connector.observerConnectorError().map {
            val throwable = it.throwable
            it.copy(
                throwable = if (throwable is FcAuthException) toAuthException(throwable) else throwable
            )
        }
    }

    override fun createBond(): Single<Optional<BluetoothDevice>> {
        return connector.createBond()
    }

    override fun removeBond(): Single<Optional<BluetoothDevice>> {
        return connector.removeBond()
    }

    /**
     * Returns the same instance on every call, created from the wrapped connector when this object
     * was constructed.
     */
    fun getSettingsHelper(): ExerciseGoalHolder {
        return settingsHelper
    }

    fun getDataHelper(): FitCloudDataHelper {
        return dataHelper
    }
}
