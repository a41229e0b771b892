/*
 * Implements FcConnector by wrapping one BLE BaseConnector and hanging abilities, features and
 * device operations off it. Incoming protocol packets go from receivePacketSubject, observed on
 * the session's packet scheduler, through DeviceMessageFeature into messageSubject, which
 * observeMessages exposes. The init block registers the pre-connected operations in this order:
 * auth first, then, outside production test modes, SDK function setup, user info, feature config,
 * bonding, extra firmware and time setting. Every connect overload goes through applyUserInfoAuth,
 * which stores auth and user info, reacts on a live link, and only then starts the connection.
 * releaseAll closes the connector, releases receivers and features, and releases the connector
 * last.
 */
package com.pritezo.fitcloud.sdk.internal

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.service.notification.NotificationListenerService
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleDevice
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.internal.ability.base.ContactsAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.base.FcControlAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.base.NotificationAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.base.RemindAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.base.ThirdPartyDataAbility
import com.pritezo.fitcloud.sdk.internal.ability.config.FunctionConfigAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.data.SportAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.map.HttpProxy
import com.pritezo.fitcloud.sdk.internal.ability.spec.EarphoneAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.spec.FcNaviAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.spec.SpeechAigcAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.spec.WomenHealthAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.speech.SpeechAiAbilityImpl
import com.pritezo.fitcloud.sdk.internal.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.connection.ConnectionProviderImpl
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.fitcloud.sdk.internal.operation.FcOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.Aes256CtrUtil
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.AudioDeviceFeature
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.DirectChatBodyWrapper
import com.pritezo.fitcloud.sdk.v2.features.FcAIChatFeature
import com.pritezo.fitcloud.sdk.v2.features.FcAIChatFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.features.FcConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.FcDataFeature
import com.pritezo.fitcloud.sdk.v2.features.SyncDataFeature
import com.pritezo.fitcloud.sdk.v2.features.FcLogFeature
import com.pritezo.fitcloud.sdk.v2.features.FcLogFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeature
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.DeviceMessageFeature
import com.pritezo.fitcloud.sdk.v2.features.FcNaviFeature
import com.pritezo.fitcloud.sdk.v2.features.FcOpusFeature
import com.pritezo.fitcloud.sdk.v2.features.FcPreviewFeature
import com.pritezo.fitcloud.sdk.v2.features.FcProductionFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSensorGameFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSettingsFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSpecialFeature
import com.pritezo.fitcloud.sdk.v2.features.NaviFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.ProductionFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.SensorGameFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.SpecialFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.builtin.FcMediaFeature
import com.pritezo.fitcloud.sdk.v2.features.builtin.GpsHotStartFeature
import com.pritezo.fitcloud.sdk.v2.features.builtin.TelephonyControl
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.SpeechAigcFeature
import com.pritezo.fitcloud.sdk.v2.features.builtin.aliagent.FcAliAgentFeCompat
import com.pritezo.fitcloud.sdk.v2.features.builtin.preview.PreviewFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.builtin.wechatpay.WeChatPayFeature
import com.pritezo.fitcloud.sdk.v2.log.DebugLogManager
import com.pritezo.fitcloud.sdk.v2.log.FcDebugModeLogFeature
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.operation.AuthOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.UserInfoOperation
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.rx.CompletableRetryDelay
import com.pritezo.wearkit.base.rx.CompletableRetryStrategy
import com.pritezo.wearkit.base.rx.ObservableRetryDelay
import com.pritezo.wearkit.base.utils.AutoSetLanguage
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlin.LazyThreadSafetyMode
import org.reactivestreams.Publisher
import timber.log.Timber
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * With features null, no optional builtin feature is created in init and defaults apply: cache
 * flags 0, no GPS hot start provider, and automatic time setting on. testStrictMode and
 * testDeviceNameRegex go unchanged to the BLE builder.
 */
class FcConnectorImpl(
    val application: Application,
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    private val bluetoothHelper: BluetoothHelper,
    features: FcBuiltInFeatures?,
    testStrictMode: Boolean,
    testDeviceNameRegex: String?
) : FcConnector {

    companion object {
        const val TAG = "Fc#Connector"
        /**
         * Packet size handed to ConnectionProviderImpl together with the session and the receive
         * subject.
         */
        const val PACKET_SIZE = 188
        /**
         * Custom types carried in DisconnectedCause.ActiveDisconnect. getDisconnectedReason maps
         * DISCONNECT_TYPE_DFU to DISCONNECT_DFU and every other value to DISCONNECT_TEMPORARY.
         */
        const val DISCONNECT_TYPE_TEMPORARY = 0
        const val DISCONNECT_TYPE_DFU = 1
    }

    /**
     * Given to the connection provider. Being a PublishSubject, it has no replay, so a subscriber
     * sees only packets emitted after it subscribes.
     */
    private val receivePacketSubject = PublishSubject.create<FcProtocolPacket>()
    /**
     * Fed both by protocolSubscription and by emitMessage. It also has no replay, so subscribers
     * miss messages emitted before they subscribe.
     */
    internal val messageSubject = PublishSubject.create<FcMessageInfo>()

    /**
     * Supplies the scheduler that packets are observed on, is shared with the connection provider,
     * and is released in releaseAll.
     */
    private val sessionManager = SdkResources.FACTORY.createSession()

    // Features
    private val previewFeatureLazy = lazy(LazyThreadSafetyMode.NONE) { PreviewFeatureImpl(application, this) }
    /**
     * The initializer reads featureConfig, which is declared further down. This works only because
     * a lazy lambda runs on first access after construction, not while the fields are being
     * initialized.
     */
    private val speechAigcFeatureLazy = lazy(LazyThreadSafetyMode.NONE) { SpeechAigcFeature(application, this, featureConfig) }

    internal fun getPreviewFeature() = previewFeatureLazy.value

    fun getSpeechAigcFeature() = speechAigcFeatureLazy.value

    // Connector
    private val connectionProvider =
        ConnectionProviderImpl(sessionManager, PACKET_SIZE, receivePacketSubject)
    /**
     * Property initializers run top to bottom, so connectionProvider must be declared above this.
     * Service, write and notify UUIDs come from FcSDK.UUID_CONFIG when present and non-blank;
     * otherwise parseUuid falls back to the literal defaults.
     */
    internal val connector: BaseConnector<FcConnection> =
        BaseConnector.BleBuilder(application, rxBleClient, processLifecycleObserver, bluetoothHelper, connectionProvider)
            .setMainServiceUUID(
                parseUuid(
                    FcSDK.UUID_CONFIG?.service,
                    "000001ff-3c17-d293-8e48-14fe2e4da212"
                )
            )
            .setMainCharacteristicUUID(
                parseUuid(
                    FcSDK.UUID_CONFIG?.write,
                    "0000ff02-0000-1000-8000-00805f9b34fb"
                ),
                parseUuid(
                    FcSDK.UUID_CONFIG?.notify,
                    "0000ff03-0000-1000-8000-00805f9b34fb"
                )
            )
            .setTestStrictMode(testStrictMode)
            .setTestDeviceNameRegex(testDeviceNameRegex)
            .setTagPrefix("Fc#")
            .build()

    // Config & Storage
    private val sharedPreferences = run {
        // The flag picks which preferences file is used, so toggling it makes the stored auth,
        // config and GPS data appear empty.
        val name = if (FcSDK.WEARKIT_COMPAT) "sp_wk_fc_sdk" else "fc_internal_storage"
        application.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
    /**
     * Must come before the abilities and features below, because most of them take it in their
     * constructors. cacheFlags defaults to 0 when no builtin features are given.
     */
    internal val featureConfig =
        ConfigFeature(this, sharedPreferences, features?.cacheFlags ?: 0)

    // Abilities
    internal val sessionAbility = RemindAbilityImpl(this, featureConfig)
    internal val deviceAbility = ContactsAbilityImpl(this, featureConfig)
    val pairingAbility = NotificationAbilityImpl(this, featureConfig)
    val commandAbility = ThirdPartyDataAbility(this)
    internal val configAbility = FunctionConfigAbilityImpl(featureConfig)
    internal val dataAbility = SportAbilityImpl(this)
    internal val naviAbility = FcNaviAbilityImpl(this)
    internal val specAbility = SpeechAigcAbilityImpl(this)
    internal val specAbilityA = EarphoneAbilityImpl(this)
    internal val specAbilityC = WomenHealthAbilityImpl(this)
    val speechAbility = SpeechAiAbilityImpl(this)
    internal val connectionAbility = FcControlAbilityImpl(this)
    private val fileMapAbility = HttpProxy(this)

    /**
     * Declared before settingsFeature because DirectChatBodyWrapper takes it. The provider is null
     * when features is null.
     */
    private val gpsHotStartFeature =
        GpsHotStartFeature(application, this, sharedPreferences, features?.gpsHotStartProvider)
    /**
     * Backs the bond-related overrides: the autoBond flag, creating and removing the current bond,
     * and the device that can bond.
     */
    val builtinFeatures =
        AudioDeviceFeature(this, featureConfig, application, bluetoothHelper.bluetoothAdapter, sharedPreferences)
    /**
     * Exposed through settingsFeature(), and also used by the auto-language adapter and the sensor
     * game feature for device settings.
     */
    internal val settingsFeature = DirectChatBodyWrapper(this, featureConfig, gpsHotStartFeature)
    private val messageFeatureLazy: Lazy<FcMessageFeatureImpl> =
        lazy(LazyThreadSafetyMode.NONE) { FcMessageFeatureImpl(this, featureConfig) }
    /**
     * autoSetTime defaults to true when features is null, which matches the default used in init.
     */
    private val dataFeatureLazy: Lazy<SyncDataFeature> = lazy(LazyThreadSafetyMode.NONE) {
        SyncDataFeature(
            this,
            featureConfig,
            processLifecycleObserver,
            features?.autoSetTime ?: true,
            sharedPreferences
        )
    }
    private val specialFeatureLazy =
        lazy(LazyThreadSafetyMode.NONE) { SpecialFeatureImpl(this, featureConfig) }
    /**
     * Building the production feature also forces dataFeatureLazy, because the production feature
     * takes the data feature in its constructor.
     */
    private val productionFeatureLazy: Lazy<ProductionFeatureImpl> =
        lazy(LazyThreadSafetyMode.NONE) { ProductionFeatureImpl(this, featureConfig, dataFeatureLazy.value) }
    private val naviFeatureLazy: Lazy<NaviFeatureImpl> = lazy(LazyThreadSafetyMode.NONE) { NaviFeatureImpl(this) }
    /**
     * Takes the BaseConnector directly rather than this wrapper.
     */
    private val aiChatFeatureLazy: Lazy<FcAIChatFeatureImpl> = lazy(LazyThreadSafetyMode.NONE) { FcAIChatFeatureImpl(connector) }

    /**
     * These getters build their feature on the first read. After that, they return the same
     * instance.
     */
    val messageFeatureImpl: FcMessageFeatureImpl get() = messageFeatureLazy.value
    internal val dataFeatureImpl: SyncDataFeature get() = dataFeatureLazy.value
    val specialFeatureImpl: SpecialFeatureImpl get() = specialFeatureLazy.value
    internal val productionFeatureImpl: ProductionFeatureImpl get() = productionFeatureLazy.value
    val naviFeatureImpl: NaviFeatureImpl get() = naviFeatureLazy.value
    val aiChatFeatureImpl: FcAIChatFeatureImpl get() = aiChatFeatureLazy.value

    /**
     * Null whenever the connector holds no connection. operation() turns that case into the
     * connector's BLE disconnect exception.
     */
    val connection: FcConnection? get() = connector.connection

    // Operations
    internal val authOperation = AuthOperation(sharedPreferences)
    /**
     * Holds the most recent user info. Its setUserInfo reports whether the values changed, and
     * applyUserInfoAuth uses that result.
     */
    private val userInfoOperation = UserInfoOperation()

    /**
     * Turns protocol packets into FcMessageInfo. It also owns a volume receiver, which releaseAll
     * unregisters.
     */
    private val packetProcessor = DeviceMessageFeature(this, featureConfig)
    /**
     * Subscribed for the whole life of the connector and disposed in releaseAll. Packets for which
     * the processor returns null produce no message. A packet that fails to parse is logged and
     * skipped, and later packets are still processed.
     */
    private val protocolSubscription =
        observerProtocolPacket().subscribe({ packet ->
            val message = try {
                // Runs on the session's packet receive scheduler, because the subscription goes
                // through observerProtocolPacket.
                packetProcessor.parseMessage(packet)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "parseMessage error")
                null
            }
            if (message != null) {
                messageSubject.onNext(message)
            }
        }, { /*no-op*/ })

    /**
     * Holds the pending user-info resend started by applyUserInfoAuth. A newer change replaces and
     * disposes it, and close() disposes it too.
     */
    private var connectionDisposable: Disposable? = null

    // Utils
    private var autoLanguage: AutoSetLanguage? = null
    /**
     * These optional features are assigned only in init, each from its flag in FcBuiltInFeatures.
     * They stay null when features is null, and every later use goes through a safe call.
     */
    private var mediaControl: FcMediaFeature? = null
    private var telephonyControl: TelephonyControl? = null
    /**
     * Assigned only when a non-empty sensor game API key is given. Until then, sensorGameFeature()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sensorGameFeature: FcSensorGameFeature
    private var aliAgent: FcAliAgentFeCompat? = null
    private var wechatPay: WeChatPayFeature? = null
    /**
     * Registered only when time setting is automatic and no production test mode is active.
     * releaseAll unregisters it only if it is non-null.
     */
    private var timeSetReceiver: BroadcastReceiver? = null

    init {
        if (features != null) {
            // Automatic language setting is never built in upgrade production test mode.
            if (features.autoSetLanguage && !FcSDK.UPGRADE_PRODUCTION_TEST) {
                autoLanguage = AutoSetLanguage(application, object : AutoSetLanguage.Adapter {
                    override fun observeIsConnected(): Observable<Boolean> {
                        // Emits true only for CONNECTED and false for every other state, including
                        // PRE_CONNECTED.
                        return connector.observeState().map { it == ConnectorState.CONNECTED }
                    }

                    override fun setLanguage(id: Byte): Completable {
                        return settingsFeature.setLanguage(id)
                    }
                })
            }
            // One FcMediaFeature covers both flags, and both values are passed so it knows which
            // controls are on. Reading messageFeatureImpl here creates the message feature during
            // construction.
            if (features.mediaControl || features.musicControl) {
                mediaControl = FcMediaFeature(application, this, messageFeatureImpl, features.mediaControl, features.musicControl)
            }
            if (features.telephonyControl) {
                telephonyControl = TelephonyControl(application, this)
            }
            val sensorGameApiKey = features.sensorGameApiKey
            // A null or empty key leaves sensorGameFeature unassigned.
            if (!sensorGameApiKey.isNullOrEmpty()) {
                sensorGameFeature = SensorGameFeatureImpl(application, sensorGameApiKey, settingsFeature)
            }
            if (features.aliAgent) {
                aliAgent = FcAliAgentFeCompat(application, this, featureConfig)
            }
            if (features.wechatPay) {
                wechatPay = WeChatPayFeature(application, this, featureConfig)
            }
        }

        // A single strategy instance is shared by all operations. execute calls create() each
        // time, and create() returns a new CompletableRetryDelay, so retry counts are not shared
        // between operations or connections.
        val retryStrategy = AuthRetryStrategy()
        // Auth is registered first, in every mode, including both production test modes.
        connector.registerPreConnectedOperation(
            RetryingPreConnectedOperation(
                authOperation,
                retryStrategy
            )
        )

        // Production test modes skip these operations
        if (!FcSDK.ECG_PRODUCTION_TEST && !FcSDK.UPGRADE_PRODUCTION_TEST) {
            // Sends the SDK function packet as a FcNoResponseOperation, so completion does not
            // wait for a reply packet.
            connector.registerPreConnectedOperation(
                RetryingPreConnectedOperation(
                    FcNoResponseOperation(
                        ProtocolPacketCodec.buildSetSdkFunction()
                    )
                ,retryStrategy))
            connector.registerPreConnectedOperation(RetryingPreConnectedOperation(userInfoOperation,retryStrategy))
            // featureConfig is itself a FcProtocolOperation, which lets it be wrapped like the
            // other operations.
            connector.registerPreConnectedOperation(RetryingPreConnectedOperation(featureConfig,retryStrategy))
            // Bonding is registered without the retry wrapper, so its first failure ends it.
            connector.registerPreConnectedOperation(
                BondConnectOperation(
                    application,
                    bluetoothHelper.bluetoothAdapter,
                    featureConfig
                )
            )
            // Runs after featureConfig and bonding, because the extra firmware operation is taken
            // from featureConfig.
            connector.registerPreConnectedOperation(RetryingPreConnectedOperation(featureConfig.extraFirmwareOperation(),retryStrategy))

            // True when features is null. This is the same default that dataFeatureLazy uses.
            val autoSetTime = features == null || features.autoSetTime
            if (autoSetTime) {
                val setTimeOperation = SetTimeOperation()
                // No strategy is passed, so a failed time sync on connect is not retried.
                connector.registerPreConnectedOperation(RetryingPreConnectedOperation(setTimeOperation))
                // On a system time, date or timezone change, this sends a fresh SetTimeOperation.
                // When there is no connection, operation() errors, and onErrorComplete swallows
                // that error, so a change made while disconnected is simply dropped.
                timeSetReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        operation(SetTimeOperation())
                            .ignoreElements()
                            .onErrorComplete()
                            .subscribe()
                    }
                }
                val filter = IntentFilter(Intent.ACTION_TIME_CHANGED).apply {
                    addAction(Intent.ACTION_DATE_CHANGED)
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                }
                // Registered on the application context. releaseAll is the only place that
                // unregisters it.
                application.registerReceiver(timeSetReceiver, filter)
            }
        } else {
            // In production test mode, only auth and the feature config run before the connection
            // is reported.
            connector.registerPreConnectedOperation(RetryingPreConnectedOperation(featureConfig,retryStrategy))
        }
    }

    /**
     * Null or blank input falls back to the default, for example "  " gives defaultUuid. A
     * non-blank string that is not a UUID makes UUID.fromString throw IllegalArgumentException.
     */
    fun parseUuid(uuid: String?, defaultUuid: String): UUID {
        return UUID.fromString(if (uuid.isNullOrBlank()) defaultUuid else uuid)
    }

    /**
     * Each call builds a new observeOn chain over the shared subject, so every subscriber receives
     * packets on the session's scheduler.
     */
    fun observerProtocolPacket(): Observable<FcProtocolPacket> {
        return receivePacketSubject.observeOn(sessionManager.packetReceiveCallbackScheduler)
    }

    /**
     * Returns the subject itself, so parsed packets and emitMessage calls arrive on the same
     * stream.
     */
    fun observeMessages(): Observable<FcMessageInfo> {
        return messageSubject
    }

    /**
     * Injects a message next to the parsed ones. It is delivered on the caller's thread, not on
     * the packet scheduler.
     */
    fun emitMessage(message: FcMessageInfo) {
        messageSubject.onNext(message)
    }

    fun featureConfigOf(): ConfigFeature {
        return featureConfig
    }

    /**
     * Differs from disconnect() in the first ActiveDisconnect argument (false) and in the DFU
     * custom type. getDisconnectedReason later reports this as DISCONNECT_DFU.
     */
    fun disconnectForDfu() {
        connector.disconnect(DisconnectedCause.ActiveDisconnect(false, DISCONNECT_TYPE_DFU))
    }

    /**
     * Builds a new instance on every call, with true as the second argument. fcOpusFeature()
     * builds one with false.
     */
    fun internalOpusFeature(): FcOpusFeature {
        return FcOpusFeature(connector, true)
    }

    /**
     * close() runs first: it closes the connector, cancels any pending user-info resend and clears
     * the AES state. The features are then released while the connector object still exists, and
     * connector.release() comes last.
     */
    fun releaseAll() {
        close()
        timeSetReceiver?.let {
            application.unregisterReceiver(it)
        }
        builtinFeatures.release()
        sessionManager.release()
        protocolSubscription.dispose()
        settingsFeature.release()
        autoLanguage?.release()
        mediaControl?.release()
        telephonyControl?.release()
        aliAgent?.release()
        gpsHotStartFeature.release()
        naviAbility.release()
        speechAbility.release()
        fileMapAbility.dispose()
        featureConfig.release()
        packetProcessor.unregisterVolumeReceiver()
        connectionAbility.release()
        aiChatFeatureLazy.value.release()
        wechatPay?.release()
        // The isInitialized check avoids building a preview feature only to release it.
        if (previewFeatureLazy.isInitialized()) {
            previewFeatureLazy.value.release()
        }
        connector.release()
    }

    /**
     * Fails at once with the connector's disconnect exception when there is no connection.
     * Otherwise it runs on the connection held at call time.
     */
    fun <T> operation(operation: FcOperation<T>): Observable<T> {
        val connection = connector.connection ?: return Observable.error(bleDisconnectException())
        return connection.operation(operation)
    }

    /**
     * Called by every connect overload. It first stores the auth, then the user info, and only
     * then calls connectBlock, so the pre-connected auth and user-info operations of the new
     * connection read the new values. Changes are ignored in upgrade production test mode.
     */
    fun applyUserInfoAuth(
        authMode: AuthMode,
        address: String?,
        userId: String?,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float,
        connectBlock: () -> Unit,
    ) {
        // Update auth info
        val authChanged = authOperation.applyAuth(authMode, address, userId.orEmpty()) && !FcSDK.UPGRADE_PRODUCTION_TEST
        Timber.tag(TAG).i("authChanged:%b", authChanged)
        // States are compared by their order, so PRE_CONNECTED and CONNECTED both count. A link
        // that is already up is signalled, because its pre-connected pass used the old auth.
        if (authChanged && connector.state >= ConnectorState.PRE_CONNECTED) {
            connector.newPreConnectedSignal()
        }
        if (authMode == AuthMode.BIND) {
            // Runs after applyAuth, so it compares against what applyAuth stored. When the two
            // differ, the stored sync times are cleared, which creates the data feature if needed.
            if (userId != authOperation.getUserId()) {
                dataFeatureLazy.value.clearSyncDataTimes()
            }
        }

        // Update user info
        val userInfoChanged = userInfoOperation.setUserInfo(sex, age, height, weight) && !FcSDK.UPGRADE_PRODUCTION_TEST
        // The state is read once and used both for the check and as the first item, so the resend
        // chain starts from the same state the check saw.
        val state = connector.state
        Timber.tag(TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        if (userInfoChanged && state >= ConnectorState.PRE_CONNECTED) {
            // Only the latest user info is resent: an earlier pending resend is cancelled first.
            connectionDisposable?.dispose()
            // Waits for CONNECTED, then sends the user info. For example, starting at
            // PRE_CONNECTED, that item is filtered out and the send happens when CONNECTED
            // arrives. Falling below PRE_CONNECTED, or waiting more than 30 seconds, ends the
            // chain with an error, which is only logged.
            connectionDisposable = connector.observeState()
                .startWithItem(state)
                .filter {
                    if (it < ConnectorState.PRE_CONNECTED) {
                        // An exception thrown inside filter becomes the chain's onError, which
                        // stops the wait as soon as the link drops.
                        throw IllegalStateException()
                    }
                    it == ConnectorState.CONNECTED
                }
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable {
                    retryUserInfo()
                }
                .doOnSubscribe {
                    Timber.tag(TAG).i("applyUserInfo start")
                }
                .doOnDispose {
                    Timber.tag(TAG).i("applyUserInfo cancel")
                }
                .subscribe({
                    Timber.tag(TAG).i("applyUserInfo success")
                }, {
                    Timber.tag(TAG).w(it, "applyUserInfo error")
                })
        }

        // Execute lambda connect
        connectBlock()
    }

    fun setOtaIng(isOtaIng: Boolean) {
        Timber.tag(TAG).i("setIsOtaIng:$isOtaIng")
        // Does nothing when there is no connection.
        connector.connection?.setOtaIng(isOtaIng) ?: return
    }

    /**
     * Used only by the resend in applyUserInfoAuth. The predicate excludes
     * BleDisconnectedException, and other errors go to ObservableRetryDelay with 3 and 1000.
     */
    private fun retryUserInfo(): Completable {
        return operation(userInfoOperation)
            .retryWhen(ObservableRetryDelay(3, 1000) { it !is BleDisconnectedException })
            .ignoreElements()
    }

    /**
     * Only logs the instance hash when, and if, the runtime finalizes this object.
     */
    fun finalize() {
        Timber.tag(TAG).i("finalize %d", hashCode())
    }

    /**
     * The predicate excludes FcAuthException, so an auth rejection is kept apart from the errors
     * handed to CompletableRetryDelay with 3 and 3000.
     */
    class AuthRetryStrategy: CompletableRetryStrategy {
        override fun create(): io.reactivex.rxjava3.functions.Function<Flowable<Throwable>, Publisher<*>> {
            return CompletableRetryDelay(3, 3000){ t ->
                t !is FcAuthException
            }
        }
    }

    /**
     * Adapts a protocol operation into a pre-connected step that ignores the operation's elements.
     * With a null strategy, the first error ends the step.
     */
    class RetryingPreConnectedOperation(
        private val operation: FcProtocolOperation<*>,
        private val retryStrategy: CompletableRetryStrategy? = null
    ) : BaseConnector.PreConnectedOperation<FcConnection> {

        override fun execute(
            connector: BaseConnector<out FcConnection>,
            connection: FcConnection
        ): Completable {
            val completable = connection.operation(operation).ignoreElements()
            if (retryStrategy == null) {
                return completable
            } else {
                return completable.retryWhen(retryStrategy.create())
            }
        }
    }

    //region FcConnector Implementation

    override fun close() {
        // Closes the connector, then cancels the pending user-info resend, then clears the AES key
        // material set by connect.
        connector.close()
        connectionDisposable?.dispose()
        Aes256CtrUtil.clear()
    }

    /**
     * This overload is the only one that takes authMode and a token directly. The AES key and IV
     * are derived from userId and the address after the connect block has been called.
     */
    override fun connect(
        address: String,
        authMode: AuthMode,
        token: String?,
        userId: String,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ) {
        Timber.tag(TAG).i(
            "connect address1:%s userId:%s mode:%s sex:%b age:%d height:%f weight:%f",
            address, userId, authMode, sex, age, height, weight
        )
        applyUserInfoAuth(
            authMode = authMode,
            address = token,
            userId = userId,
            sex = sex,
            age = age,
            height = height,
            weight = weight,
            connectBlock = {
                connector.connect(address)
            })
        Aes256CtrUtil.setEncryptedKeyAndIv(userId, address)
    }

    /**
     * bindOrLogin true selects BIND, false selects LOGIN. No token is passed.
     */
    override fun connect(
        address: String,
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ) {
        Timber.tag(TAG).i(
            "connect address0:%s userId:%s bindOrLogin:%b sex:%b age:%d height:%f weight:%f",
            address, userId, bindOrLogin, sex, age, height, weight
        )
        applyUserInfoAuth(
            authMode = if (bindOrLogin) AuthMode.BIND else AuthMode.LOGIN,
            address = null,
            userId = userId,
            sex = sex,
            age = age,
            height = height,
            weight = weight,
            connectBlock = {
                connector.connect(address)
            }
        )
        Aes256CtrUtil.setEncryptedKeyAndIv(userId, address)
    }

    /**
     * Same flow as the address overload, using the device's address for the AES key and IV.
     */
    override fun connect(
        device: BluetoothDevice,
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ) {
        Timber.tag(TAG).i(
            "connect address2:%s userId:%s bindOrLogin:%b sex:%b age:%d height:%f weight:%f",
            device.address, userId, bindOrLogin, sex, age, height, weight
        )
        applyUserInfoAuth(
            authMode = if (bindOrLogin) AuthMode.BIND else AuthMode.LOGIN,
            address = null,
            userId = userId,
            sex = sex,
            age = age,
            height = height,
            weight = weight,
            connectBlock = {
                connector.connect(device)
            }
        )
        Aes256CtrUtil.setEncryptedKeyAndIv(userId, device.address)
    }

    /**
     * Same flow, using the RxBleDevice MAC address for the AES key and IV.
     */
    override fun connect(
        device: RxBleDevice,
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    ) {
        Timber.tag(TAG).i(
            "connect address3:%s userId:%s bindOrLogin:%b sex:%b age:%d height:%f weight:%f",
            device.macAddress, userId, bindOrLogin, sex, age, height, weight
        )
        applyUserInfoAuth(
            authMode = if (bindOrLogin) AuthMode.BIND else AuthMode.LOGIN,
            address = null,
            userId = userId,
            sex = sex,
            age = age,
            height = height,
            weight = weight,
            connectBlock = {
                connector.connect(device)
            }
        )
        Aes256CtrUtil.setEncryptedKeyAndIv(userId, device.macAddress)
    }

    /**
     * Sets the same flag as setAutoCreateBond.
     */
    override fun setAutoCreateBondClassic(autoBond: Boolean) {
        builtinFeatures.autoBond = autoBond
    }

    override fun createBond(): Single<Optional<BluetoothDevice>> {
        return builtinFeatures.createCurrentBond()
    }

    override fun removeBond(): Single<Optional<BluetoothDevice>> {
        return builtinFeatures.removeCurrentBond()
    }

    override fun setAutoCreateBond(autoCreate: Boolean) {
        builtinFeatures.autoBond = autoCreate
    }

    override fun isAutoCreateBond(): Boolean {
        return builtinFeatures.autoBond
    }

    override fun registerPreConnectedOperation(operation: BaseConnector.PreConnectedOperation<in FcConnection>) {
        connector.registerPreConnectedOperation(operation)
    }

    /**
     * Uses the hash of the current connection object, so the value changes with each new
     * connection. It is 0 when there is none.
     */
    override fun getConnectionId(): Int {
        return connector.connection?.hashCode() ?: 0
    }

    override fun getDevice(): BluetoothDevice? {
        return connector.device
    }

    override fun getConnectorState(): ConnectorState {
        return connector.state
    }

    @Deprecated("Whether to use OTA should be determined based on your usage of newDfuManager")
    override fun isOtaIng(): Boolean {
        return connector.connection?.isOtaIng() ?: false
    }

    /**
     * Reports whether the stored auth still requires a bind or login.
     */
    override fun isBindOrLogin(): Boolean {
        return authOperation.isAuthRequired()
    }

    override fun disconnect() {
        connector.disconnect(DisconnectedCause.ActiveDisconnect(true, DISCONNECT_TYPE_TEMPORARY))
    }

    override fun reconnect() {
        connector.reconnect()
    }

    override fun getDisconnectedReason(): DisconnectedReason {
        // Reads the cause once, so the smart casts in the branches below apply to the same value.
        val cause = connector.disconnectedCause
        return when (cause) {
            DisconnectedCause.InitState -> DisconnectedReason.INIT_STATE
            DisconnectedCause.BtDisabled -> DisconnectedReason.BT_DISABLED
            DisconnectedCause.ActiveClose -> DisconnectedReason.ACTIVE_CLOSE
            is DisconnectedCause.ActiveDisconnect ->
                if (cause.customType == DISCONNECT_TYPE_DFU)
                    DisconnectedReason.DISCONNECT_DFU
                else
                    DisconnectedReason.DISCONNECT_TEMPORARY
            is DisconnectedCause.Interrupted -> {
                val exception = cause.cause
                if (exception is FcAuthException) {
                    // A reason byte of 1 maps to login failure, and any other reason to bind
                    // failure. Interrupts from other exceptions are reported as ERROR_UNKNOWN.
                    if (exception.reason == 1.toByte()) {
                        DisconnectedReason.AUTH_LOGIN_FAILED
                    } else {
                        DisconnectedReason.AUTH_BIND_FAILED
                    }
                } else {
                    DisconnectedReason.ERROR_UNKNOWN
                }
            }
            DisconnectedCause.AutoReconnectDisabled -> DisconnectedReason.AUTO_RECONNECT_DISABLED
            else -> DisconnectedReason.ERROR_UNKNOWN
        }
    }

    override fun getDisconnectedCause(): DisconnectedCause {
        return connector.disconnectedCause
    }

    override fun getDeviceToken(): String? {
        return authOperation.getToken()
    }

    override fun getNextRetryTime(): Long {
        return connector.nextRetryTime
    }

    override fun setAutoReconnectMode(autoReconnectMode: AutoReconnectMode) {
        connector.autoReconnectMode = autoReconnectMode
    }

    override fun setAutoReconnectInterval(time: Int) {
        connector.autoReconnectInterval = time
    }

    override fun observerConnectorError(): Observable<ConnectorError> {
        return connector.observeError()
    }

    override fun observerConnectorState(): Observable<ConnectorState> {
        return connector.observeState()
    }

    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> {
        return builtinFeatures.observeDevice2()
    }

    override fun getDeviceCanBond(): BluetoothDevice? {
        return builtinFeatures.currentRemoteDevice()
    }

    /**
     * Builds a new manager on every call.
     */
    override fun debugModeLogManager(): FcDebugModeLogFeature {
        return DebugLogManager(this)
    }

    override fun getClassicDevice(): BluetoothDevice? {
        return builtinFeatures.currentRemoteDevice()
    }

    override fun bleDisconnectException(): BleException {
        return connector.bleDisconnectException()
    }

    /**
     * Without logCacheDir, the log directory is the app's external Downloads folder. Android
     * returns null for that when external storage is unavailable.
     */
    override fun newDfuManager(isDfu: Boolean, logCacheDir: File?): FcDfuManager {
        return FcDfuManager(
            application,
            bluetoothHelper,
            this,
            isDfu,
            logCacheDir ?: application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        )
    }

    override fun settingsFeature(): FcSettingsFeature {
        return settingsFeature
    }

    override fun specialFeature(): FcSpecialFeature {
        return specialFeatureLazy.value
    }

    override fun mediaControlExitSilentMode() {
        mediaControl?.exitSilentMode()
    }

    override fun musicControlNotificationListenerService(service: NotificationListenerService?) {
        mediaControl?.setNotificationListenerService(service)
    }

    override fun productionFeature(): FcProductionFeature {
        return productionFeatureLazy.value
    }

    override fun newPreviewFeature(): FcPreviewFeature {
        return previewFeatureLazy.value
    }

    override fun newSpeechAigcFeature(): SpeechAigcFeature {
        return speechAigcFeatureLazy.value
    }

    override fun messageFeature(): FcMessageFeature {
        return messageFeatureLazy.value
    }

    override fun telephonyControlPhoneStatePermission() {
        telephonyControl?.checkInitialize()
    }

    override fun naviFeature(): FcNaviFeature {
        return naviFeatureLazy.value
    }

    override fun configFeature(): FcConfigFeature {
        return featureConfig
    }

    override fun dataFeature(): FcDataFeature {
        return dataFeatureLazy.value
    }

    /**
     * A new instance on every call, with false, unlike internalOpusFeature.
     */
    override fun fcOpusFeature(): FcOpusFeature {
        return FcOpusFeature(connector, false)
    }

    override fun logFeature(): FcLogFeature {
        return FcLogFeatureImpl(this)
    }

    /**
     * Throws unless init assigned the feature from a non-empty sensor game API key.
     */
    override fun sensorGameFeature(): FcSensorGameFeature {
        return sensorGameFeature
    }

    @Deprecated("Use FcSDK.deviceAbility instead")
    override fun aiChatFeature(): FcAIChatFeature {
        return aiChatFeatureLazy.value
    }

    /**
     * Stores the values and sends them once on the current connection, even when nothing changed.
     * Unlike applyUserInfoAuth, there is no wait for CONNECTED and no retry, and it errors at once
     * when disconnected.
     */
    override fun setUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): Completable {
        userInfoOperation.setUserInfo(sex, age, height, weight)
        return operation(userInfoOperation).ignoreElements()
    }

    override fun updateMediaPlayBack() {
        mediaControl?.updatePlayBack()
    }

    override fun sendRawCommand(groupId: Byte, functionId: Byte, data: ByteArray?): Completable {
        return PacketSender.send(groupId, functionId, data, this)
    }

    /**
     * The second packet describes the expected response, by group and function id only. A response
     * whose keyData is null yields an empty array instead of null.
     */
    override fun sendRawCommandWithResponse(groupId: Byte, functionId: Byte, data: ByteArray?, respGroupId: Byte, respFunctionId: Byte): Single<ByteArray> {
        return sendSingleResponse(
            FcProtocolPacket(groupId, functionId, data),
            FcProtocolPacket(respGroupId, respFunctionId)
        ).map { it.keyData ?: ByteArray(0) }
    }

    //endregion

}
