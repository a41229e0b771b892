/*
 * Adapts one watch SDK instance to the WKConnector interface by handing connection, state and
 * authentication calls to a BaseConnector2 built from the same constructor arguments. Connecting
 * only stores configuration through updateConfig, and state, errors and reconnects come from the
 * manager's streams. The time-sync and auto-language helpers exist only when their flags are set,
 * and the language helper reads the manager's state stream to learn when the watch is connected.
 * Bonding calls are stubs that report no device. release stops the helpers and the manager, while
 * close and clear end the connection but leave the helpers running.
 */
package com.pritezo.wearkit.shenju

import android.app.Application
import android.bluetooth.BluetoothDevice
import com.base.sdk.entity.apps.WmLanguage
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleException
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.connector.InterruptedConnectionException
import com.pritezo.wearkit.base.utils.AutoSetLanguage
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.base.getRemoteDeviceSafe
import com.pritezo.wearkit.shenju.ability.base.LanguageAbilityImpl
import com.pritezo.wearkit.shenju.util.BaseConnector2
import com.pritezo.wearkit.shenju.util.ConnectionStorage
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import com.pritezo.wearkit.shenju.util.TimeSyncManager
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class ShenJuConnector(
    application: Application,
    processLifecycleObserver: ProcessLifecycleObserver,
    private val bluetoothHelper: BluetoothHelper,
    storage: ConnectionStorage,
    private val rawSdk: SJUniWatch,
    enableTimeSync: Boolean,
    enableAutoLanguage: Boolean,
) : WKConnector {

    /**
     * Holds the actual link. Most overrides below delegate to it, and some reads use it as their
     * lock.
     */
    private val connectionManager: BaseConnector2 =
        BaseConnector2(application, processLifecycleObserver, bluetoothHelper, storage, rawSdk)
    /**
     * Null when enableTimeSync is false. release stops it when present.
     */
    private val monitor: TimeSyncManager? = if (enableTimeSync) {
        TimeSyncManager(application, rawSdk, this)
    } else {
        null
    }
    private val autoLanguage = if (enableAutoLanguage) {
        AutoSetLanguage(application, object : AutoSetLanguage.Adapter {
            override fun observeIsConnected(): Observable<Boolean> {
                // Yields true only for CONNECTED, so every other state, including in-progress
                // ones, counts as not connected.
                return connectionManager.observeState().map(ConnectedStateMapper.CONNECTED_MAPPER)
            }

            override fun setLanguage(languageCode: Byte): Completable {
                // Turns the byte code into a string through LanguageAbilityImpl's extension and
                // passes that same string as both WmLanguage text fields, with the flag set to
                // true. ignoreElement drops the SDK result, so only completion or error remains.
                val languageType: String =
                    with(LanguageAbilityImpl) { languageCode.toLanguageCode() }
                return rawSdk.getWmApps().appLanguage.setLanguage(
                    WmLanguage(
                        languageType,
                        languageType,
                        true
                    )
                ).ignoreElement()
            }
        })
    } else {
        null
    }


    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String,
    ) {
        // Fills the user profile with fixed defaults, in the order of the longer overload's
        // parameters: male, age 20, height 170, weight 50.
        connect(
            type,
            address,
            authMode,
            token,
            userId,
            true,
            20,
            170.0f,
            50.0f
        )
    }

    /**
     * This connector does not bond. Both bond calls succeed at once with an empty Optional and
     * never touch the system bond state.
     */
    override fun createBond(): Single<Optional<BluetoothDevice>> {
        return Single.just(Optional(null))
    }

    override fun removeBond(): Single<Optional<BluetoothDevice>> {
        return Single.just(Optional(null))
    }

    override fun getDeviceCanBond(): BluetoothDevice? {
        return null
    }

    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> {
        // Never emits or completes, so subscribers wait indefinitely instead of getting an empty
        // result.
        return Observable.never()
    }


    override fun getConnectorState(): ConnectorState {
        // Reads under the manager's monitor, so the read is ordered with any other code that holds
        // the same lock.
        return synchronized(connectionManager) { connectionManager.state }
    }

    override fun getDevice(): BluetoothDevice? {
        // Only the stored address is read under the lock. It is then resolved through the adapter,
        // and the method returns null if the address or the adapter is missing or the lookup gives
        // nothing.
        synchronized(connectionManager) { connectionManager.device }
            ?.let { bluetoothHelper.bluetoothAdapter?.getRemoteDeviceSafe(it) }
            ?.let { return it }
        return null
    }

    override fun getDeviceToken(): String {
        // An empty string stands for "no token", so callers cannot tell a missing token from an
        // empty one.
        return connectionManager.authState.getToken() ?: ""
    }

    override fun getDeviceType(): WKDeviceType {
        return WKDeviceType.SHEN_JU
    }

    override fun getDisconnectedCause(): DisconnectedCause {
        return connectionManager.disconnectedCause
    }

    override fun getDisconnectedReason(): DisconnectedReason {
        // Branches that don't return fall through to ERROR_UNKNOWN. For example, ActiveDisconnect
        // with customType 0 gives DISCONNECT_TEMPORARY, but any other customType gives
        // ERROR_UNKNOWN. An Interrupted cause that is not a WKAuthException also gives
        // ERROR_UNKNOWN.
        when (val cause: DisconnectedCause = getDisconnectedCause()) {
            DisconnectedCause.InitState -> return DisconnectedReason.INIT_STATE
            DisconnectedCause.BtDisabled -> return DisconnectedReason.BT_DISABLED
            DisconnectedCause.ActiveClose -> return DisconnectedReason.ACTIVE_CLOSE
            is DisconnectedCause.ActiveDisconnect -> if (cause.customType == DEFAULT_CUSTOM_TYPE) return DisconnectedReason.DISCONNECT_TEMPORARY
            is DisconnectedCause.Interrupted -> {
                val exception: InterruptedConnectionException = cause.cause
                if (exception is WKAuthException) {
                    // errorCode 1 maps to a login failure, and every other auth code maps to a
                    // bind failure.
                    return if (exception.errorCode == 1) {
                        DisconnectedReason.AUTH_LOGIN_FAILED
                    } else {
                        DisconnectedReason.AUTH_BIND_FAILED
                    }
                }
            }

            DisconnectedCause.AutoReconnectDisabled -> return DisconnectedReason.AUTO_RECONNECT_DISABLED
            else -> {}
        }
        return DisconnectedReason.ERROR_UNKNOWN
    }

    override fun isAutoCreateBond(): Boolean {
        return false
    }

    /**
     * Ignored, which is why isAutoCreateBond stays false.
     */
    override fun setAutoCreateBond(autoCreate: Boolean) {
    }

    override fun isBindOrLogin(): Boolean {
        return connectionManager.isAuthenticated()
    }

    override fun observeConnectorError(): Observable<ConnectorError> {
        return connectionManager.observeErrors()
    }

    override fun observeConnectorState(): Observable<ConnectorState> {
        return connectionManager.observeState()
    }

    override fun setAutoReconnectInterval(reconnectInterval: Int) {
        connectionManager.setReconnectInterval(reconnectInterval)
    }

    override fun reconnect() {
        connectionManager.reconnect()
    }

    override fun disconnect() {
        // The cause built here carries DEFAULT_CUSTOM_TYPE, so if the manager stores it as
        // disconnectedCause, getDisconnectedReason reports DISCONNECT_TEMPORARY.
        connectionManager.disconnect(
            DisconnectedCause.ActiveDisconnect(
                true,
                DEFAULT_CUSTOM_TYPE
            )
        )
    }

    override fun close() {
        connectionManager.close()
    }

    override fun clear(unbindIfChanged: Boolean): Completable {
        // The SDK reset runs first, and the manager is closed even if the reset fails; the reset's
        // error is reported only after the close. defer builds the reset Completable at subscribe
        // time. unbindIfChanged is not read.
        return Completable.concatArrayDelayError(
            Completable.defer {
                return@defer rawSdk.reset()
            },
            Completable.fromAction {
                connectionManager.close()
            }
        )
    }

    override fun setAutoReconnectMode(mode: AutoReconnectMode) {
        connectionManager.autoReconnectMode = mode
    }

    override fun setUserInfo(
        isMale: Boolean,
        age: Int,
        height: Float,
        weight: Float,
    ): Completable {
        // Stores the values first; applyUserInfo then sends what was stored.
        connectionManager.userInfoUpdater.updateUserInfo(isMale, age, height, weight)
        return connectionManager.userInfoUpdater.applyUserInfo()
    }

    override fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo> {
        // sex 0 is sent as female and any other value as male, and weight becomes a Float. The
        // Maybe only completes or errors; it never emits the info.
        return setUserInfo(
            info.sex != 0,
            info.age,
            info.height,
            info.weight.toFloat()
        ).toMaybe<WKUserInfo>()
    }

    fun buildDisconnectException(description: String?): BleException {
        // A null or empty description gives an exception with no message.
        return if (description != null && description.isNotEmpty()) {
            BleDisconnectedException(description)
        } else {
            BleDisconnectedException()
        }
    }

    fun getMonitor(): TimeSyncManager? {
        return monitor
    }

    fun getInfoStore(): DeviceConfigFeature {
        // Exposes the manager's pipeline object as the device config store.
        return connectionManager.pipeline
    }


    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String,
        userIsMale: Boolean,
        userAge: Int,
        userHeight: Float,
        userWeight: Float,
    ) {
        // Other device types throw IllegalArgumentException before the manager is touched. No
        // connection is opened here; all arguments just go to updateConfig in order.
        require(type === WKDeviceType.SHEN_JU) { "WKShenJuKit not match $type" }
        connectionManager.updateConfig(
            address,
            authMode,
            token,
            userId,
            userIsMale,
            userAge,
            userHeight,
            userWeight
        )
    }

    fun getAutoLanguage(): AutoSetLanguage? {
        return autoLanguage
    }

    fun release() {
        // The helpers are stopped before the manager they depend on is released.
        monitor?.stop()
        autoLanguage?.release()
        connectionManager.release()
    }

    private class ConnectedStateMapper : Function<ConnectorState, Boolean> {
        override fun apply(connectorState: ConnectorState): Boolean {
            return mapToConnected(connectorState)
        }

        fun mapToConnected(connectorState: ConnectorState): Boolean {
            return connectorState === ConnectorState.CONNECTED
        }

        companion object {
            /**
             * A single stateless instance, reused by the language adapter's map call.
             */
            val CONNECTED_MAPPER: ConnectedStateMapper = ConnectedStateMapper()
        }
    }

    companion object {
        const val TAG: String = TAG_PREFIX + "Connector"
        /**
         * Custom type for user-requested disconnects. getDisconnectedReason compares against it to
         * report a temporary disconnect.
         */
        const val DEFAULT_CUSTOM_TYPE = 0
    }
}
