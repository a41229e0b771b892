/*
 * Links the AbMate earphone protocol stack to a generic Bluetooth connector.
 * AbMateSDK.BLE_CONNECTION decides whether that connector is built for BLE or SPP. An
 * AbsSimpleConnectionHandler sits between the connector and the repository's
 * DefaultDeviceCommManager. Bytes read from the link go first to an optional raw listener and then
 * to ABMateDeviceRepository. Bytes the comm manager sends come back through its commDelegate into
 * the same handler's writeDataAsync. Three pre-connected operations are registered (packet size,
 * coprocessor and bond), and once the state becomes CONNECTED the repository is told and a
 * device-info request is sent using the deviceType chosen in connect().
 */
package com.pritezo.wearkit.abmate.internal

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.IntentFilter
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.galvozo.devicemanager.cmd.request.WeChatPayCertificationRequest
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.aibuds.earphone.ABMateDeviceRepository
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aibuds.earphone.AICmdUtils
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.abmate.apis.model.AbMateBuiltInFeatures
import com.pritezo.wearkit.abmate.internal.builtin.CreateBondOperation
import com.pritezo.wearkit.abmate.internal.builtin.DeviceCoprocessorOperation
import com.pritezo.wearkit.abmate.internal.builtin.MaxPacketSizeOperation
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.AbsSimpleConnectionHandler
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.BaseConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.connector.SimpleBleConnection
import com.pritezo.wearkit.base.connector.SimpleSppConnection
import com.pritezo.wearkit.base.utils.BondProfileHelper
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

internal class InternalConnector(
    val application: Application,
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    val bluetoothHelper: BluetoothHelper,
    builtInFeatures: AbMateBuiltInFeatures?,
    testStrictMode: Boolean,
    testDeviceNameRegex: String?,
) : WKConnector, RawDataBridge {

    companion object {
        private const val TAG = "AbMate#Connector"

        /**
         * getDisconnectedReason maps an ActiveDisconnect with this customType to
         * DISCONNECT_TEMPORARY, and any other customType to ERROR_UNKNOWN.
         */
        private const val CUSTOM_DISCONNECT_TYPE_TEMPORARY = 0
    }

    val abMateRepository = ABMateDeviceRepository(application)
    /**
     * The comm manager is read once from the repository, so requests built here and replies passed
     * to onReceiveData go through that same instance.
     */
    val commManager: DefaultDeviceCommManager = abMateRepository.deviceCommManager

    val abMateManager = ABMateManager(abMateRepository)

    /**
     * Link-level handler given to whichever connection factory is built below; it carries both
     * read and write traffic for the connection.
     */
    private val handlerCommManager = object : AbsSimpleConnectionHandler() {

        override fun onReadData(data: ByteArray) {
            // Raw bytes go to the listener before the local dispatch.
            rawDataListenerRef.get()?.let { listener ->
                try {
                    listener.invoke(data)
                } catch (e: Exception) {
                    // Listener failures are caught and logged only, so a throwing listener never
                    // stops the packet from reaching the repository below.
                    Timber.tag(TAG).w(e, "raw data listener error")
                }
            }
            // A second byte of 0xB2 marks AI record data, which is logged by length only. The size
            // check keeps data[1] in range, so a one-byte packet goes to the hex branch.
            if (data.size > 1 && data[1] == 0xB2.toByte()) {
                Timber.i("Receive Data: AI_RECORD_DATA length=%d", data.size)
            } else {
                Timber.w("Receive Data:%s", BytesUtil.bytes2HexStr(data))
            }
            // Every packet ends up here for parsing, whatever the raw listener did with it.
            abMateRepository.onReceiveData(data)
        }

        init {
            // Outgoing comm-manager requests are written through this handler. A null result from
            // writeDataAsync is skipped by the safe call, and write failures are only logged and
            // never reported back to the comm manager.
            commManager.commDelegate = {
                Timber.w("Send Data:%s", BytesUtil.bytes2HexStr(it))
                writeDataAsync(it)
                    ?.subscribe({ }, { e -> Timber.tag(TAG).w(e, "Send Data failed:%s", BytesUtil.bytes2HexStr(it)) })
            }
            // Device-side error codes are logged and otherwise ignored.
            commManager.responseErrorHandler = {
                Timber.tag(TAG).d("Device response error, errorCode = $it")
            }
        }
    }

    /**
     * Optional consumer for the raw bytes the connector reads from the device.
     * When null, the bytes go only to the connector's internal dispatch.
     */
    private val rawDataListenerRef = AtomicReference<((ByteArray) -> Unit)?>(null)

    override fun setRawDataListener(listener: ((ByteArray) -> Unit)?) {
        // Replaces any earlier listener, and null stops raw forwarding; the AtomicReference lets
        // the reading thread see the new value without locking.
        rawDataListenerRef.set(listener)
    }

    /**
     * The flag picks the transport once, at construction. Both branches share the same handler,
     * test options and log tag prefix, so the rest of this class works the same with either.
     */
    val connector: BaseConnector<*> = if (AbMateSDK.BLE_CONNECTION) {
        BaseConnector.BleBuilder(
            application, rxBleClient, processLifecycleObserver, bluetoothHelper,
            SimpleBleConnection.Factory(handlerCommManager)
        ).setMainServiceUUID(UUID.fromString("0000fdb3-0000-1000-8000-00805f9b34fb"))
            .setMainCharacteristicUUID(
                UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ff18-0000-1000-8000-00805f9b34fb")
            )
            .setTestStrictMode(testStrictMode)
            .setTestDeviceNameRegex(testDeviceNameRegex)
            .setTagPrefix("AbMate#")
            .build()
    } else {
        // SPP uses the standard Serial Port Profile UUID and, unlike the BLE branch, needs no
        // characteristic pair and no RxBleClient.
        BaseConnector.SppBuilder(
            application, processLifecycleObserver, bluetoothHelper,
            SimpleSppConnection.Factory(handlerCommManager)
        ).setMainServiceUUID(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
            .setTestStrictMode(testStrictMode)
            .setTestDeviceNameRegex(testDeviceNameRegex)
            .setTagPrefix("AbMate#")
            .build()
    }
    private val maxPacketSizeOperation = MaxPacketSizeOperation(commManager)
    private val deviceCoprocessorOperation = DeviceCoprocessorOperation(commManager)

    init {
        val retryStrategy = RetryStrategy()
        // Each lambda asks the shared RetryStrategy for a new retry handler every time the
        // operation is built.
        connector.registerPreConnectedOperation {
            maxPacketSizeOperation.retryWhen(retryStrategy.create())
        }
        connector.registerPreConnectedOperation {
            deviceCoprocessorOperation.retryWhen(retryStrategy.create())
        }
        // Bonding is registered after the packet-size and coprocessor operations.
        connector.registerPreConnectedOperation(
            CreateBondOperation(application, bluetoothHelper.bluetoothAdapter)
        )
        // Send DeviceInfoCmd after receive MaxPacket
        connector.observeState()
            .map { it == ConnectorState.CONNECTED }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { connected ->
                if (connected) {
                    // Falls back to a fixed name when the device or its name is null.
                    abMateRepository.onConnect(connector.device?.name ?: "default_name")
                    // deviceType is the value set by the latest connect() call: 1 for an
                    // "EARPHONE" auth code, 0 otherwise.
                    commManager.sendRequest(DeviceInfoRequest.defaultInfoRequest(deviceType))
                } else {
                    abMateRepository.onDisconnect()
                    // Resetting comm-manager status on leaving CONNECTED gives the next connection
                    // a fresh status.
                    commManager.resetDeviceStatus()
                }
            }
    }

    /**
     * close() also disposes applyUserInfoDisposable, and it runs before the connector is released.
     */
    fun release() {
        close()
        connector.release()
    }

    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        authCode: String?,
        userId: String,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ) {
        // Any other device type throws IllegalArgumentException before deviceType is changed.
        require(type == WKDeviceType.AB_MATE) { "WKAbMateKit not match $type" }
        // The auth code doubles as a device-kind switch: exactly "EARPHONE" gives 1, and anything
        // else, null included, gives 0. Auth mode, user id and body data are not used on this
        // path.
        deviceType = if (authCode == "EARPHONE") {
            1
        } else {
            0
        }
        connector.connect(address)
    }

    override fun connect(type: WKDeviceType, address: String, authMode: AuthMode, authCode: String?, userId: String) {
        // Fills in fixed body data (sex true, age 20, height 170, weight 50) and delegates to the
        // full overload, which ignores them.
        connect(type, address, authMode, authCode, userId, true, 20, 170f, 50f)
    }

    override fun setUserInfo(
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ): Completable {
        // No command is sent to the device; the Completable finishes at once.
        return Completable.complete()
    }

     override fun setAutoCreateBond(enabled: Boolean) {
        // do nothing
     }

     override fun isAutoCreateBond(): Boolean {
        return false
     }

     override fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo> {
         // A nonzero sex maps to true. Because setUserInfo completes without a value, the returned
         // Maybe completes empty rather than emitting info.
         return setUserInfo(
             sex = info.sex != 0,
             age = info.age,
             height = info.height,
             weight = info.weight
         ).toMaybe()
     }

    private fun connect(
        authMode: AuthMode?,
        authCode: String?,
        userId: String?,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float,
        connectBlock: () -> Unit
    ) {
        connectBlock()
    }
    private var deviceType = 0

    private var applyUserInfoDisposable: Disposable? = null

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var isOtaIng = false

    override fun disconnect() {
        // Passes an ActiveDisconnect cause, which getDisconnectedReason later maps by its
        // customType.
        connector.disconnect(
            DisconnectedCause.ActiveDisconnect(
                true,
                0
            )
        )
    }

    override fun reconnect() {
        connector.reconnect()
    }

    override fun close() {
        // The connection is closed before the pending user-info subscription is disposed.
        connector.close()
        applyUserInfoDisposable?.dispose()
    }

    override fun getDeviceToken(): String? {
        return null
    }

    override fun isBindOrLogin(): Boolean {
        return false
    }

    private fun removeAuth(): Completable {
        return Completable.complete()
    }

    override fun clear(removeBond: Boolean): Completable {
        // concatArrayDelayError runs the three steps in order and holds back errors until all of
        // them have run. So close() still happens when bond removal fails, and any error is
        // reported after it.
        return Completable.concatArrayDelayError(
            removeAuth(),
            if (removeBond) {
                removeBond().ignoreElement()
            } else {
                Completable.complete()
            },
            Completable.fromAction { close() }
        )
    }

    override fun observeConnectorState(): Observable<ConnectorState> {
        return connector.observeState()
    }

    override fun observeConnectorError(): Observable<ConnectorError> {
        return connector.observeError()
    }

    override fun getConnectorState(): ConnectorState {
        return connector.state
    }

    override fun getDevice(): BluetoothDevice? {
        return connector.device
    }

    val nextRetryTime
        get() = connector.getNextRetryTime()

    override fun getDeviceType(): WKDeviceType {
        return WKDeviceType.AB_MATE
    }

    override fun getDisconnectedCause(): DisconnectedCause {
        return connector.disconnectedCause
    }

    override fun getDisconnectedReason(): DisconnectedReason {
        val cause = connector.disconnectedCause
        // Singleton causes are matched by equality and parameterised causes by type. Any cause not
        // listed maps to ERROR_UNKNOWN.
        return when {
            cause == DisconnectedCause.InitState -> {
                DisconnectedReason.INIT_STATE
            }
            cause == DisconnectedCause.BtDisabled -> {
                DisconnectedReason.BT_DISABLED
            }
            cause == DisconnectedCause.ActiveClose -> {
                DisconnectedReason.ACTIVE_CLOSE
            }
            cause is DisconnectedCause.ActiveDisconnect -> {
                // Example: a customType of 0 gives DISCONNECT_TEMPORARY, while 5 gives
                // ERROR_UNKNOWN.
                when (cause.customType) {
                    CUSTOM_DISCONNECT_TYPE_TEMPORARY -> DisconnectedReason.DISCONNECT_TEMPORARY
                    else -> DisconnectedReason.ERROR_UNKNOWN
                }
            }
            cause is DisconnectedCause.Interrupted -> {
                // Only a WKAuthException gets a specific reason: errorCode 1 is a login failure
                // and any other code is a bind failure. Every other interrupt cause is reported as
                // unknown.
                when (val cause = cause.cause) {
                    is WKAuthException -> {
                        if (cause.errorCode == 1) {
                            DisconnectedReason.AUTH_LOGIN_FAILED
                        } else {
                            DisconnectedReason.AUTH_BIND_FAILED
                        }
                    }
                    else -> {
                        DisconnectedReason.ERROR_UNKNOWN
                    }
                }
            }
            cause == DisconnectedCause.AutoReconnectDisabled -> {
                DisconnectedReason.AUTO_RECONNECT_DISABLED
            }
            else -> {
                DisconnectedReason.ERROR_UNKNOWN
            }
        }
    }

    override fun setAutoReconnectMode(mode: AutoReconnectMode) {
        connector.setAutoReconnectMode(mode)
    }

    override fun getDeviceCanBond(): BluetoothDevice? {
        // Returns the connected device
        return device
    }

    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> {
        // Reads the current device again on each state change and starts with it, so subscribers
        // get a value at once. distinctUntilChanged drops emissions that Optional's equality
        // treats as unchanged.
        return observeConnectorState()
            .map {
                Optional(device)
            }
            .startWithItem(Optional(device))
            .distinctUntilChanged()
    }

    override fun createBond(): Single<Optional<BluetoothDevice>> {
        // Never starts bonding; it always succeeds with an empty Optional.
        return Single.just(Optional(null))
    }

    override fun removeBond(): Single<Optional<BluetoothDevice>> {
        // defer reads connector.device at subscription, not when removeBond() is called. With no
        // device it succeeds empty without touching bonding; otherwise it emits the device after
        // BondProfileHelper completes.
        return Single.defer {
            when (val device = connector.device) {
                null -> Single.just(Optional(null))
                else -> {
                    BondProfileHelper.removeBond(application, device)
                        .andThen(Single.just(Optional(device)))
                }
            }
        }
    }

    override fun setAutoReconnectInterval(minSeconds: Int) {
        connector.setAutoReconnectInterval(minSeconds)
    }

    fun bleDisconnectException(): BleException? = connector.bleDisconnectException()

    @Suppress("UNCHECKED_CAST")
    internal fun abmateConnector(): BaseConnector<out BaseConnection> = connector as BaseConnector<out BaseConnection>

    /**
     * Waits for the headset profile disconnected broadcast.
     */
    @Suppress("SameParameterValue")
    private fun waitHeadsetDisconnected(): Completable {
        // The receiver is registered on subscription. The cancellable unregisters it on disposal
        // or when the emitter terminates, so it does not outlive the subscription.
        return Completable.create { emitter ->
            val receiver = HeadsetReceiver(this@InternalConnector, emitter)
            application.registerReceiver(
                receiver,
                IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            )
            emitter.setCancellable {
                application.unregisterReceiver(receiver)
            }
        }
    }

    fun sendStarBurstData(data: ByteArray): Completable {
        // Wraps the payload with AICmdUtils and writes it straight through the handler, without
        // going through commManager. If writeDataAsync yields null, the result completes at once
        // with nothing written.
        val cmd = AICmdUtils.assembleAICmd(data)
        return handlerCommManager.writeDataAsync(cmd) ?: Completable.complete()
    }

    fun sendArtilleryPayData(data: ByteArray): Completable {
        // fromAction waits until subscription to send. It completes as soon as sendRequest
        // returns, without waiting for a device reply.
        return Completable.fromAction {
            commManager.sendRequest(WeChatPayCertificationRequest(data))
        }
    }
}
