/*
 * Adapts a BaseConnector to the WKConnector interface for PROTO_TB devices, using a BLE or an SPP
 * transport depending on PbSDK.BLE_CONNECTION. Packets decoded by either connection factory are
 * pushed into one shared PublishSubject, which PacketNotifier and the public packetObservable
 * read. Construction registers three pre-connected operations in order: auth, device-info store,
 * then config. It also enables time sync and language sync only when their feature flags are set,
 * and on every CONNECTED state it queues a 2M PHY request on BLE connections. The connect
 * overloads record auth and user-info changes before connecting, and every protocol operation goes
 * through executeOperation. release closes the connector first and then disposes each helper and
 * the state subscription.
 */
package com.pritezo.wearkit.prototb.internal

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleException
import com.polidea.rxandroidble3.internal.connection.RxBleGattCallback
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.BaseConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.operation.Operation
import com.pritezo.wearkit.base.rx.CompletableRetryDelay
import com.pritezo.wearkit.base.rx.CompletableRetryStrategy
import com.pritezo.wearkit.base.rx.ObservableRetryDelay
import com.pritezo.wearkit.base.utils.AutoSetLanguage
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.apis.model.PbBuiltInFeatures
import com.pritezo.wearkit.prototb.internal.ability.ota.OtaFileTransfer
import com.pritezo.wearkit.prototb.internal.builtin.AuthOperation
import com.pritezo.wearkit.prototb.internal.builtin.BluetoothBondManager
import com.pritezo.wearkit.prototb.internal.builtin.FeatureManager
import com.pritezo.wearkit.prototb.internal.builtin.PacketNotifier
import com.pritezo.wearkit.prototb.internal.builtin.ProtoConfigOperation
import com.pritezo.wearkit.prototb.internal.builtin.ProtoConfigStore
import com.pritezo.wearkit.prototb.internal.builtin.ProtoPreferences
import com.pritezo.wearkit.prototb.internal.builtin.SyncStateNotifier
import com.pritezo.wearkit.prototb.internal.builtin.UserInfoOperation
import com.pritezo.wearkit.prototb.internal.builtin.network.HttpHandler
import com.pritezo.wearkit.prototb.internal.connection.BleConnectionFactory
import com.pritezo.wearkit.prototb.internal.connection.ConnectionState
import com.pritezo.wearkit.prototb.internal.connection.SppConnectionFactory
import com.pritezo.wearkit.prototb.internal.operation.ProtocolOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._LanguageInfo
import com.pritezo.wearkit.prototb.internal.pb._UserInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.PublishSubject
import org.reactivestreams.Publisher
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * When features is null, time sync and language sync both stay off and AuthOperation gets false
 * for autoSetTime; testStrictMode and testDeviceNameRegex are only handed to the connector
 * builder.
 */
internal class PbConnector(
    application: Application,
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    bluetoothHelper: BluetoothHelper,
    features: PbBuiltInFeatures?,
    testStrictMode: Boolean,
    testDeviceNameRegex: String?,
) : WKConnector {

    /**
     * Shared by both connection factories and by PacketNotifier. As a PublishSubject it has no
     * replay, so a subscriber only sees packets that arrive after it subscribes.
     */
    val packetSubject = PublishSubject.create<ProtocolPacket>()

    /**
     * The same codec session is given to whichever connection factory is built, and it is released
     * in release().
     */
    private val packetCodec = ExecutorProvider.COMPANION.createSession()

    private val preferences = ProtoPreferences(application)

    private val userInfoOperation = UserInfoOperation()

    /**
     * Registered first among the pre-connected operations, so auth runs before the device-info
     * store and the config operation on each connection.
     */
    val authChecker =
        AuthOperation(
            preferences,
            userInfoOperation,
            features?.autoSetTime ?: false
        )

    /**
     * Stays null unless features.autoSetTime is true at construction; only this class can assign
     * it.
     */
    var timeSyncManager: SyncStateNotifier? = null
        private set

    private var languageSync: AutoSetLanguage? = null

    val application: Application = application

    val bluetoothHelper: BluetoothHelper = bluetoothHelper

    /**
     * The transport is chosen once, when the object is built. The BLE builder gets a service UUID
     * plus two characteristic UUIDs, while the SPP builder gets only a service UUID; both share
     * the "Pb#" tag prefix.
     */
    val connector: BaseConnector<out BaseConnection> = if (PbSDK.BLE_CONNECTION) {
        BaseConnector.BleBuilder(
            application,
            rxBleClient,
            processLifecycleObserver,
            bluetoothHelper,
            BleConnectionFactory(packetCodec, packetSubject)
        )
            .setMainServiceUUID(UUID.fromString("000001ff-3c17-d293-8e48-14fe2e4da212"))
            .setMainCharacteristicUUID(
                UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
            )
            .setTestStrictMode(testStrictMode)
            .setTestDeviceNameRegex(testDeviceNameRegex)
            .setTagPrefix("Pb#")
            .build()
    } else {
        BaseConnector.SppBuilder(
            application,
            processLifecycleObserver,
            bluetoothHelper,
            SppConnectionFactory(packetCodec, packetSubject)
        )
            .setMainServiceUUID(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
            .setTestStrictMode(testStrictMode)
            .setTestDeviceNameRegex(testDeviceNameRegex)
            .setTagPrefix("Pb#")
            .build()
    }

    /**
     * Exposes the subject only as an Observable, so callers can subscribe but cannot push packets
     * into it.
     */
    val packetObservable: Observable<ProtocolPacket>
        get() = packetSubject

    val nextRetryTime: Long
        get() = connector.nextRetryTime

    /**
     * Property initializers run top to bottom, so managers handed `this` here and below see later
     * properties, such as featureManager or networkManager, still unset during their own
     * construction.
     */
    private val bondManager = BluetoothBondManager(this, application, bluetoothHelper.bluetoothAdapter)

    /**
     * Acts both as a pre-connected operation and as the cache of device info that syncUserInfo
     * reads its ability flags from.
     */
    val deviceInfoManager = ProtoConfigStore(this, preferences)

    /** The config cache, under the name the abilities use. */
    val configFeature: ProtoConfigStore
        get() = deviceInfoManager

    /**
     * Receives `this` together with the process lifecycle observer; reset() is called on it in
     * release().
     */
    private val featureManager = FeatureManager(processLifecycleObserver, this)

    /**
     * Reads the same packetSubject the connection factories write to; its notifySubscription is
     * disposed in release().
     */
    private val packetNotifier = PacketNotifier(packetSubject, this)

    /**
     * Closed in release() after the notifier subscription is disposed.
     */
    val otaManager = OtaFileTransfer(this)

    /**
     * Disposed in release(), just before the connection-state subscription.
     */
    private val networkManager = HttpHandler(this)

    /**
     * Holds the CONNECTED-state subscription made in init, so release() can dispose it.
     */
    private var connectionSubscription: Disposable? = null

    init {
        // 注册仅连接时执行的操作
        connector.registerPreConnectedOperation(
            RetryingPreConnectedOperation(
                authChecker,
                AuthRetryStrategy()
            )
        )
        // Uses its own AuthRetryStrategy instance, so the device-info step gets the same retry
        // rule as auth: retries unless the error is a WKAuthException.
        connector.registerPreConnectedOperation(
            RetryingPreConnectedOperation(
                deviceInfoManager,
                AuthRetryStrategy()
            )
        )
        // No retry strategy is passed here, so a single failure of the config operation is
        // returned as is.
        connector.registerPreConnectedOperation(
            RetryingPreConnectedOperation(
                ProtoConfigOperation(
                    deviceInfoManager
                )
            )
        )
        // 启用时间同步
        if (features?.autoSetTime == true) {
            // Built only when the feature flag is exactly true; a null features object counts as
            // off.
            timeSyncManager = SyncStateNotifier(application, this)
        }
        // 启用自动设置语言
        if (features?.autoSetLanguage == true) {
            // The adapter ties language sync to this connector. It reports connectivity from the
            // connector state and sends the language through sendPacketOperation.
            languageSync = AutoSetLanguage(application,
                object : AutoSetLanguage.Adapter {
                    // Maps every state to true only for CONNECTED; PRE_CONNECTED and all lower
                    // states give false.
                    override fun observeIsConnected(): Observable<Boolean> {
                        return connector.observeState().map(IsConnectedMapper)
                    }

                    // The byte is widened with toInt, so it keeps its sign: a byte of -1 is
                    // written as -1, not 255.
                    override fun setLanguage(language: Byte): Completable {
                        val packet = ProtocolPacket(
                            3,
                            12,
                            _LanguageInfo
                                .newBuilder()
                                .setLanguage(language.toInt())
                                .build().toByteArray()
                        )
                        return sendPacketOperation(packet)
                    }
                }
            )
        }

        // Runs on every transition into CONNECTED, not just the first one. Only BLE connections
        // expose an RxBleConnection, so on SPP the safe cast gives null and nothing is queued.
        connectionSubscription = connector.observeState().filter(IsConnectedFilter).subscribe { connectorState ->
            val connection = connector.connection
            val bleConnection = (connection as? BleBaseConnection)
            val rxBleConnection = bleConnection?.rxBleConnection
            if (rxBleConnection != null) {
                queueOperations(rxBleConnection)
            }
        }
    }

    /**
     * Rejects any type other than PROTO_TB before touching auth state. In PRODUCTION_TEST builds,
     * authChanged is always false.
     */
    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        authCode: String?,
        userId: String,
    ) {
        if (type != WKDeviceType.PROTO_TB) {
            throw IllegalArgumentException("WKProtoTbKit not match $type")
        }
        val authChanged =
            authChecker.applyAuth(authMode, authCode, userId) && !PbSDK.PRODUCTION_TEST
        Timber.tag(TAG).i("authChanged:%b", authChanged)
        if (authChanged) {
            // If the connector is already at or past PRE_CONNECTED, a new pre-connected signal
            // makes the registered operations run again with the new credentials. Below that
            // state, the next connection picks them up anyway.
            if (connector.state >= ConnectorState.PRE_CONNECTED) {
                connector.newPreConnectedSignal()
            }
        }
        connector.connect(address)
    }

    /**
     * A device waiting in the bond manager takes priority over the connector's current device.
     */
    override fun getDeviceCanBond(): BluetoothDevice? {
        return bondManager.pendingDevice ?: connector.device
    }

    override fun getDeviceToken(): String? = authChecker.token

    override fun isAutoCreateBond(): Boolean = bondManager.autoBond

    override fun isBindOrLogin(): Boolean = authChecker.ready

    /**
     * close() runs first, so the connector is closed and any pending user-info apply is dropped
     * before the codec and helpers are released.
     */
    fun release() {
        close()
        bondManager.release()
        packetCodec.release()
        timeSyncManager?.release()
        languageSync?.release()
        deviceInfoManager.dispose()
        connector.release()
        featureManager.reset()
        packetNotifier.notifySubscription.dispose()
        otaManager.close()
        networkManager.dispose()
        connectionSubscription?.dispose()
    }

    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> {
        // This reads getDeviceCanBond, re-evaluated on each state change. The first value is
        // emitted immediately, and repeats are dropped.
        return connector.observeState().map {
            Optional(getDeviceCanBond())
        }.startWithItem(Optional(getDeviceCanBond())).distinctUntilChanged()
    }

    override fun setAutoCreateBond(autoCreateBond: Boolean) {
        bondManager.autoBond = autoCreateBond
    }

    /**
     * When ability flag 42 is set in the cached device info, the device's stored user info is
     * fetched and compared by timestamp. Otherwise the local info is sent, and the Maybe completes
     * empty on success.
     */
    override fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo> {
        return if (PbDeviceAbility.isAbilityFlagSet(deviceInfoManager.deviceInfo, "configFeature.getDeviceInfo().ability", 42)) {
            queryUserInfo().flatMapMaybe(UserInfoResolver(info, this))
        } else {
            userInfoOperation.updateUserInfo(info)
            sendOperationCompletable(userInfoOperation).toMaybe()
        }
    }

    /**
     * Computes userInfoChanged before applying auth, and both flags are forced to false in
     * PRODUCTION_TEST builds.
     */
    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        authCode: String?,
        userId: String,
        male: Boolean,
        age: Int,
        height: Float,
        weight: Float,
    ) {
        if (type != WKDeviceType.PROTO_TB) {
            throw IllegalArgumentException("WKProtoTbKit not match $type")
        }
        val userInfoChanged =
            userInfoOperation.updateUserInfoFields(male, age, height, weight) && !PbSDK.PRODUCTION_TEST
        val authChanged =
            authChecker.applyAuth(authMode, authCode, userId) && !PbSDK.PRODUCTION_TEST
        Timber.tag(TAG).i("authChanged:%b ", authChanged)
        if (authChanged) {
            if (connector.state >= ConnectorState.PRE_CONNECTED) {
                connector.newPreConnectedSignal()
            }
        }
        val state = connector.state
        Timber.tag(TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        // Schedules a push of the user info only when the info changed and the link is at least
        // PRE_CONNECTED. Below that, nothing is scheduled here. startWithItem(state) means an
        // already CONNECTED link triggers the push at once. Otherwise the push waits up to 30
        // seconds for CONNECTED, and it errors if the state drops below PRE_CONNECTED first.
        if (userInfoChanged && state >= ConnectorState.PRE_CONNECTED) {
            userInfoDisposable?.dispose()
            userInfoDisposable = connector.observeState()
                .startWithItem(state)
                .filter(ConnectedStateFilter)
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable(UserInfoSyncOnConnect(this))
                .doOnSubscribe(ApplyStartLogger)
                .doOnDispose(ApplyCancelLogger)
                .subscribe(ApplySuccessLogger, ApplyErrorLogger)
        }
        connector.connect(address)
    }

    /**
     * Holds only the latest pending user-info push; a new push disposes the previous one, and
     * close() disposes it too.
     */
    private var userInfoDisposable: Disposable? = null
    /**
     * Applies the same user-info and auth logic as the long connect overload, but calls callback
     * instead of connector.connect.
     */
    private fun connectWithUserInfo(
        authMode: AuthMode,
        authCode: String?,
        userId: String,
        male: Boolean,
        age: Int,
        height: Float,
        weight: Float,
        callback: (() -> Unit)
    ) {
        val userInfoChanged =
            userInfoOperation.updateUserInfoFields(male, age, height, weight) && !PbSDK.PRODUCTION_TEST
        val authChanged = authChecker.applyAuth(authMode, authCode, userId)
                && !PbSDK.PRODUCTION_TEST
        Timber.tag(TAG).i("authChanged:%b ", authChanged)
        if (authChanged) {
            if (connector.state >= ConnectorState.PRE_CONNECTED) {
                connector.newPreConnectedSignal()
            }
        }
        val state = connector.state
        Timber.tag(TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        if (userInfoChanged && state >= ConnectorState.PRE_CONNECTED) {
            userInfoDisposable?.dispose()
            userInfoDisposable = connector.observeState()
                .startWithItem(state)
                .filter(ConnectedStateFilter)
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable(UserInfoSyncOnConnect(this))
                .doOnSubscribe(ApplyStartLogger)
                .doOnDispose(ApplyCancelLogger)
                .subscribe(ApplySuccessLogger, ApplyErrorLogger)
        }
        callback.invoke()
    }

    /**
     * Applies the same auth logic as the short connect overload, then calls callback instead of
     * connecting.
     */
    private fun connectWithAuth(
        authMode: AuthMode,
        authCode: String?,
        userId: String,
        callback: (() -> Unit)
    ) {
        val authChanged =
            authChecker.applyAuth(authMode, authCode, userId) && !PbSDK.PRODUCTION_TEST
        Timber.tag(TAG).i("authChanged:%b", authChanged)
        if (authChanged) {
            if (connector.state >= ConnectorState.PRE_CONNECTED) {
                connector.newPreConnectedSignal()
            }
        }
        callback.invoke()
    }

    //region Operation
    fun <T> executeOperation(operation: Operation<T>): Observable<T> {
        // With no connection, the error is the connector's disconnect exception. Otherwise the
        // connection must be a ConnectionState; the cast throws ClassCastException if it is not.
        return when (val connection = connector.connection) {
            null -> Observable.error(connector.bleDisconnectException())
            else -> (connection as ConnectionState).execute(operation)
        }
    }

    /**
     * Parses the packet payload as a _UserInfo protobuf. Malformed data makes parseFrom throw,
     * which reaches the Single as an error.
     */
    private object UserInfoParser : Function<ProtocolPacket, WKUserInfo> {
        override fun apply(t: ProtocolPacket): WKUserInfo {
            val userInfo = _UserInfo.parseFrom(t.data)
            Timber.tag(TAG).i(userInfo.toString())
            return UserInfoOperation.fromProto(userInfo)
        }
    }

    /**
     * The reply to this request is turned into a WKUserInfo by UserInfoParser.
     */
    private fun queryUserInfo(): Single<WKUserInfo> {
        val packet = ProtocolPacket(3, 19)
        return singleResponseOperation(packet).map(UserInfoParser)
    }

    /**
     * Has the same test as IsConnectedFilter, but maps each state to a Boolean instead of dropping
     * states.
     */
    private object IsConnectedMapper : Function<ConnectorState, Boolean> {
        override fun apply(t: ConnectorState): Boolean {
            return t == ConnectorState.CONNECTED
        }
    }

    private object IsConnectedFilter : Predicate<ConnectorState> {
        override fun test(t: ConnectorState): Boolean {
            return t == ConnectorState.CONNECTED
        }
    }

    /**
     * A state below PRE_CONNECTED throws, which RxJava delivers as onError, so firstOrError fails.
     * PRE_CONNECTED is skipped, and CONNECTED passes.
     */
    private object ConnectedStateFilter : Predicate<ConnectorState> {
        override fun test(t: ConnectorState): Boolean {
            if (t < ConnectorState.PRE_CONNECTED) {
                throw IllegalStateException()
            }
            return t == ConnectorState.CONNECTED
        }
    }

    /**
     * Sends userInfoOperation once the link is CONNECTED, and discards the items it emits.
     */
    private class UserInfoSyncOnConnect(private val connector: PbConnector) : Function<ConnectorState, CompletableSource> {

        /**
         * True for every error except BleDisconnectedException, so a disconnect is not treated as
         * retryable.
         */
        private object NotDisconnectedPredicate : Predicate<Throwable> {
            override fun test(t: Throwable): Boolean {
                return t !is BleDisconnectedException
            }
        }

        /**
         * The retry policy is ObservableRetryDelay(3, 1000) filtered by NotDisconnectedPredicate;
         * ignoreElements leaves only completion or error.
         */
        override fun apply(t: ConnectorState): CompletableSource {
            return connector.executeOperation(connector.userInfoOperation)
                .retryWhen(ObservableRetryDelay(3, 1000, NotDisconnectedPredicate))
                .ignoreElements()
        }
    }

    private class UserInfoResolver(
        private val info: WKUserInfo,
        private val connector: PbConnector
    ) : Function<WKUserInfo, MaybeSource<out WKUserInfo>> {

        /**
         * Keeps the device's record when the local timestamp is not positive, or when the device's
         * timestamp is at least as new. For example, local 500 and device 800 returns the device
         * info; local 800 and device 500 sends the local info and completes empty.
         */
        override fun apply(deviceInfo: WKUserInfo): MaybeSource<out WKUserInfo> {
            // Filter illegal timestamp
            val deviceTimestamp = connector.clampTimestamp(deviceInfo.timestampSeconds)
            val localTimestamp = info.timestampSeconds
            return if (localTimestamp <= 0 || deviceTimestamp >= localTimestamp) {
                Maybe.just(deviceInfo)
            } else {
                connector.applyUserInfo(info).toMaybe()
            }
        }
    }

    /**
     * Overwrites the whole operation state with info before sending it, unlike
     * updateUserInfoFields, which sets only four fields.
     */
    private fun applyUserInfo(info: WKUserInfo): Completable {
        userInfoOperation.updateUserInfo(info)
        return sendOperationCompletable(userInfoOperation)
    }

    /**
     * This logger and the three below are stateless singletons used only by the user-info push
     * pipeline in connect and connectWithUserInfo.
     */
    private object ApplyStartLogger : Consumer<Disposable> {
        override fun accept(t: Disposable) {
            Timber.tag(TAG).i("applyUserInfo start")
        }
    }

    private object ApplyCancelLogger : Action {
        override fun run() {
            Timber.tag(TAG).i("applyUserInfo cancel")
        }
    }

    private object ApplySuccessLogger : Action {
        override fun run() {
            Timber.tag(TAG).i("applyUserInfo success")
        }
    }

    private object ApplyErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.tag(TAG).w(t, "applyUserInfo error")
        }
    }

    /**
     * Delegates to the connector on every read, so each access builds its exception from the
     * connector's current state.
     */
    val bleDisconnectException: BleException
        get() = connector.bleDisconnectException()

    /**
     * With now as the current epoch second: now + 86400 is returned unchanged, while now + 86401
     * returns 0. Past values, including negative ones, pass through as they are.
     */
    private fun clampTimestamp(timestampSeconds: Long): Long {
        val val1Day = 60 * 60 * 24
        val nowSeconds = System.currentTimeMillis() / 1000
        if (timestampSeconds > nowSeconds + val1Day) {
            return 0
        }
        return timestampSeconds
    }

    private fun queueOperations(rxBleConnection: RxBleConnection) {
        // Errors from the PHY request are turned into completion, and the subscription is not
        // stored, so it cannot be cancelled from here.
        rxBleConnection.queue(::setPhyAsync).onErrorComplete().subscribe()
    }

    /**
     * Wraps a ProtocolOperation as a pre-connected step. It runs on the given connection, drops
     * the emitted items, and adds retryWhen only when a strategy is supplied.
     */
    private class RetryingPreConnectedOperation(
        private val operation: ProtocolOperation<*>,
        private val retryStrategy: CompletableRetryStrategy? = null
    ) : BaseConnector.PreConnectedOperation<BaseConnection> {
        override fun execute(connector: BaseConnector<out BaseConnection>, connection: BaseConnection): Completable {
            // Smart-casts the connection for the rest of the method; a connection that is not a
            // ConnectionState throws ClassCastException here.
            connection as ConnectionState
            return connection.execute(operation).ignoreElements().run {
                retryStrategy?.let {
                    retryWhen(it.create())
                } ?: this
            }
        }
    }

    /**
     * Each create() call returns a new CompletableRetryDelay built with 3 and 3000, so retry state
     * is not shared between connections.
     */
    private class AuthRetryStrategy : CompletableRetryStrategy {
        override fun create(): Function<Flowable<Throwable>, Publisher<*>> {
            return CompletableRetryDelay(3, 3000, ::shouldRetry)
        }

        companion object {
            private fun shouldRetry(throwable: Throwable): Boolean {
                return throwable !is WKAuthException // No retry for Auth exception
            }
        }
    }

    //endregion

    override fun clear(deepClear: Boolean): Completable {
        // Runs the steps in order and holds back errors until all have run, so close() still runs
        // after a failed removeBond; the first error is reported at the end.
        return Completable.concatArrayDelayError(
            requestDeviceInfoSync(),
            if (deepClear) {
                // With a deep clear, the bond removal result is discarded and only its success or
                // failure is kept.
                removeBond().ignoreElement()
            } else {
                Completable.complete()
            },
            Completable.fromAction {
                close()
            }
        )
    }

    override fun close() {
        connector.close()
        // Also cancels a pending user-info push, so it cannot start against a closed connector.
        userInfoDisposable?.dispose()
    }

    override fun createBond(): Single<Optional<BluetoothDevice>> = bondManager.createBond()

    override fun disconnect() {
        connector.disconnect(DisconnectedCause.ActiveDisconnect(true, 0))
    }

    override fun getConnectorState(): ConnectorState = connector.state

    override fun getDevice(): BluetoothDevice? = connector.device

    override fun getDeviceType(): WKDeviceType = WKDeviceType.PROTO_TB

    override fun getDisconnectedCause(): DisconnectedCause {
        return connector.disconnectedCause
    }

    override fun getDisconnectedReason(): DisconnectedReason {
        val cause = connector.disconnectedCause
        // Maps each cause to a reason: ActiveDisconnect with customType 0 becomes
        // DISCONNECT_TEMPORARY, and any other customType becomes ERROR_UNKNOWN.
        return when (cause) {
            DisconnectedCause.InitState -> DisconnectedReason.INIT_STATE
            DisconnectedCause.BtDisabled -> DisconnectedReason.BT_DISABLED
            DisconnectedCause.ActiveClose -> DisconnectedReason.ACTIVE_CLOSE
            is DisconnectedCause.ActiveDisconnect -> {
                when (cause.customType) {
                    0 -> DisconnectedReason.DISCONNECT_TEMPORARY
                    else -> DisconnectedReason.ERROR_UNKNOWN
                }
            }
            is DisconnectedCause.AutoReconnectDisabled -> DisconnectedReason.AUTO_RECONNECT_DISABLED
            is DisconnectedCause.Interrupted -> {
                // Only an Interrupted cause that wraps a WKAuthException gets an auth reason:
                // errorCode 1 gives AUTH_LOGIN_FAILED, and every other code gives
                // AUTH_BIND_FAILED.
                when (val e = cause.cause) {
                    is WKAuthException -> {
                        if (e.errorCode == 1) {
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
            else -> DisconnectedReason.ERROR_UNKNOWN
        }
    }

    override fun observeConnectorError(): Observable<ConnectorError> = connector.observeError()

    override fun observeConnectorState(): Observable<ConnectorState> = connector.observeState()

    override fun reconnect() {
        connector.reconnect()
    }

    override fun removeBond(): Single<Optional<BluetoothDevice>> = bondManager.removeBond()

    override fun setAutoReconnectInterval(autoReconnectInterval: Int) {
        connector.setAutoReconnectInterval(autoReconnectInterval)
    }

    override fun setAutoReconnectMode(autoReconnectMode: AutoReconnectMode) {
        connector.setAutoReconnectMode(autoReconnectMode)
    }

    /**
     * Always sends the fields, whether or not they changed, and has no PRODUCTION_TEST check.
     */
    override fun setUserInfo(male: Boolean, age: Int, height: Float, weight: Float): Completable {
        userInfoOperation.updateUserInfoFields(male, age, height, weight)
        return sendOperationCompletable(userInfoOperation)
    }

    /**
     * Errors become completion, so a failed request never stops clear().
     */
    private fun requestDeviceInfoSync(): Completable {
        val packet = ProtocolPacket(3, 3)
        return singleResponseOperation(packet).onErrorComplete().ignoreElement()
    }

    companion object {

        private const val TAG = "Pb#Connector"

        const val DEFAULT_CODE = 0

        private const val SECONDS_PER_DAY = 24L * 60 * 60

        /**
         * Completes without emitting any items once the PHY request has been made; the request's
         * outcome is not reported here.
         */
        private fun setPhyAsync(gatt: BluetoothGatt, callback: RxBleGattCallback, scheduler: Scheduler): Observable<Any> {
            return Completable.fromAction {
                setPreferredPhy(gatt)
            }.toObservable()
        }

        /**
         * Asks for 2M PHY in both directions; on Android this is only a preference, and the link
         * may keep another PHY.
         */
        private fun setPreferredPhy(gatt: BluetoothGatt) {
            gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED
            )
        }
    }
}
