/*
 * Implements WKWearKit on top of a single SJUniWatch SDK instance and exposes the connector,
 * scanner, Bluetooth state and every device ability through it. The SDK is created on first use
 * and only on the main thread. The connector is then built from that SDK, and most abilities are
 * built lazily from the SDK, the connector's info store, or both. The Builder is kept by reference
 * and read when the SDK and connector are first created, not when build runs. release() tears down
 * only the SDK, connector and data share manager that were actually created.
 */
package com.pritezo.wearkit.shenju

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.exception.SJException
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.apis.ability.base.WKMediaAbility
import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.ability.data.WKSleepAbility
import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.ability.file.WKEBookAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.file.WKGameUIAbility
import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.file.WKSportUIAbility
import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility
import com.pritezo.wearkit.apis.ability.special.WKScheduleAbility
import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.internal.DefaultFileAbility
import com.pritezo.wearkit.apis.internal.DefaultGameUIAbility
import com.pritezo.wearkit.apis.internal.DefaultScheduleAbility
import com.pritezo.wearkit.apis.internal.DefaultSleepAbility
import com.pritezo.wearkit.apis.internal.DefaultSpeechAiAbility
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.shenju.ability.b2b.B2bAbilityProvider
import com.pritezo.wearkit.shenju.ability.base.AlarmAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.BatteryAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.CameraAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.ContactsAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.FinderAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.LanguageAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.MediaAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.NotificationAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.RemindAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.SjDeviceAbility
import com.pritezo.wearkit.shenju.ability.base.TimeAbilityImpl
import com.pritezo.wearkit.shenju.ability.base.WeatherAbilityImpl
import com.pritezo.wearkit.shenju.ability.config.FunctionAbilityImpl
import com.pritezo.wearkit.shenju.ability.config.RaiseWakeupAbilityImpl
import com.pritezo.wearkit.shenju.ability.config.UnitAbilityImpl
import com.pritezo.wearkit.shenju.ability.config.UnsupportedDndAbility
import com.pritezo.wearkit.shenju.ability.config.UnsupportedWomenHealthAbility
import com.pritezo.wearkit.shenju.ability.data.ActivityAbility
import com.pritezo.wearkit.shenju.ability.data.BloodOxygenAbility
import com.pritezo.wearkit.shenju.ability.data.BloodPressureAbility
import com.pritezo.wearkit.shenju.ability.data.HeartRateAbility
import com.pritezo.wearkit.shenju.ability.data.PressureAbility
import com.pritezo.wearkit.shenju.ability.data.SportAbility
import com.pritezo.wearkit.shenju.ability.data.StubTemperatureAbility
import com.pritezo.wearkit.shenju.ability.dial.CustomDialStyleAbility
import com.pritezo.wearkit.shenju.ability.dial.WatchDialAbility
import com.pritezo.wearkit.shenju.ability.file.SjMusicAbility
import com.pritezo.wearkit.shenju.ability.file.SjOtaAbility
import com.pritezo.wearkit.shenju.ability.file.UnsupportedAlbumAbility
import com.pritezo.wearkit.shenju.ability.file.UnsupportedEBookAbility
import com.pritezo.wearkit.shenju.ability.file.UnsupportedLocationMapAbility
import com.pritezo.wearkit.shenju.ability.file.UnsupportedLogAbility
import com.pritezo.wearkit.shenju.ability.file.UnsupportedSportUiAbility
import com.pritezo.wearkit.shenju.ability.special.UnsupportedAiAbility
import com.pritezo.wearkit.shenju.ability.special.UnsupportedBusinessCardAbility
import com.pritezo.wearkit.shenju.ability.special.UnsupportedLockAbility
import com.pritezo.wearkit.shenju.ability.special.UnsupportedMuslimAbility
import com.pritezo.wearkit.shenju.ability.special.UnsupportedPaymentCodeAbility
import com.pritezo.wearkit.shenju.ability.special.UnsupportedWorldClockAbility
import com.pritezo.wearkit.shenju.util.ConnectionStorage

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeoutException

/**
 * Top-level public constant, so it can be used from any file without a class qualifier.
 */
const val TAG_PREFIX = "SJ#"

/**
 * The constructor is private, so instances come only from Builder.build. dataShareManager stays a
 * Lazy so that release() can check isInitialized() and avoid creating it just to release it.
 */
class WKShenJuKit private constructor(
    override val application: Application,
    private val builder: WKShenJuKit.Builder,
    private val dataShareManager: Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper
) : WKWearKit {

    companion object {
        const val COMPANY_ID_SJ_GLASS_1 = 0x01C0
    }

    /**
     * Created eagerly from the application and passed to the connector when that is built.
     */
    private val sdkContextHelper = ConnectionStorage(application)

    /**
     * Backing field for double-checked creation. Volatile lets the unlocked null check in rawSDK
     * see an instance written under the lock by the main thread.
     */
    @Volatile
    private var rawSdk: SJUniWatch? = null

    /**
     * Reads logPath and rxBleClient from the builder at call time, so builder changes made after
     * build() but before first SDK use still apply. Logging is switched on for the instance.
     */
    private fun createRawSDK(): SJUniWatch {
        return object : SJUniWatch(builder.application, 1000, builder.logPath, builder.rxBleClient) {}.apply {
            setLogEnable(true)
        }
    }

    /**
     * The SDK is always created on the main thread; callers on other threads block until it exists.
     */
    override val rawSDK: SJUniWatch get() {
        // Fast path: once the field is set, every thread returns it without locking or switching
        // threads.
        if (rawSdk == null) {
            // Only the main thread creates the SDK. Any other thread goes to the else branch and
            // re-enters this getter on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                synchronized(this) {
                    // Second check inside the lock, so two main-thread entries that both passed
                    // the first check create only one SDK.
                    if (rawSdk == null) {
                        rawSdk = createRawSDK()
                    }
                }
            } else {
                // No lock is held while waiting; the main thread runs this getter, which creates
                // the SDK once. If createRawSDK throws, blockingSubscribe rethrows the exception
                // here.
                Completable.fromAction { rawSDK }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .blockingSubscribe()
            }
        }
        // Reached only after a branch above stored the instance, or after an earlier call did. A
        // failed creation has already thrown, on the main thread or through blockingSubscribe.
        return rawSdk!!
    }

    /**
     * rawSDK is read when this method is called, not on subscription. Calling it off the main
     * thread can therefore block until the SDK exists. The Observable emits that one instance and
     * completes.
     */
    override fun observeRawSDK(): Observable<Any> {
        return Observable.just(rawSDK)
    }

    /**
     * A new WatchScanner is made on each access, and each one wraps the same SDK instance.
     */
    override val scanner: WKScanner
        get() = WatchScanner(rawSDK)

    /**
     * Set only by connectorHolder, so release() can tell whether a connector exists without creating
     * one.
     */
    private var createdConnector: ShenJuConnector? = null

    /**
     * Uses the default synchronized lazy, so concurrent first accesses build one connector. The
     * connector takes the SDK, the shared storage and the builder's autoSetTime and
     * autoSetLanguage values as they are at that moment.
     */
    private val connectorHolder = lazy {
        ShenJuConnector(
            builder.application,
            builder.processLifecycleObserver,
            bluetoothHelper,
            sdkContextHelper,
            rawSDK,
            builder.autoSetTime,
            builder.autoSetLanguage
        ).also {
            // Recorded only here, so createdConnector stays null until the connector has really
            // been built.
            createdConnector = it
        }
    }

    /**
     * The SDK is made before the lazy's lock is taken: off the main thread, making it waits on
     * the main thread, which must not find that lock held meanwhile.
     */
    private val connectorLazy: Lazy<ShenJuConnector>
        get() = rawSDK.let { connectorHolder }
    /**
     * The first access creates the SDK and then the connector. Later accesses return the same
     * connector.
     */
    override val connector: WKConnector
        get() = connectorLazy.value

    /**
     * Reading this forces the Lazy, after which release() will also release the data share
     * manager.
     */
    override val dataSharer: DataShareManager
        get() = dataShareManager.value

    override val bluetoothAdapter: BluetoothAdapter
        get() = bluetoothHelper.bluetoothAdapter
    override val bluetoothManager: BluetoothManager
        get() = bluetoothHelper.bluetoothManager

    /**
     * Delegates straight to the helper, with no caching here.
     */
    override val isAdapterEnabled: Boolean get() {
        return bluetoothHelper.isAdapterEnabled()
    }

    override fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> {
        return bluetoothHelper.observeAdapterEnabled(replay)
    }

    /**
     * No other kit sits behind this one, so it returns itself.
     */
    override val proxyKit: WKWearKit
        get() = this

    /**
     * This and the other NONE-mode lazies take no lock, so their first access is expected not to
     * race across threads. Device ability needs the SDK, the connector and the still-unforced data
     * share manager.
     */
    private val deviceAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        SjDeviceAbility(rawSDK, connectorLazy.value, dataShareManager)
    }
    override val deviceAbility: WKDeviceAbility
        get() = deviceAbilityLazy.value

    private val timeAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        TimeAbilityImpl(rawSDK)
    }
    override val timeAbility: WKTimeAbility
        get() = timeAbilityLazy.value

    private val languageAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        LanguageAbilityImpl(rawSDK)
    }
    override val languageAbility: WKLanguageAbility
        get() = languageAbilityLazy.value

    private val batteryAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        BatteryAbilityImpl(rawSDK)
    }
    override val batteryAbility: WKBatteryAbility
        get() = batteryAbilityLazy.value

    private val alarmAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        AlarmAbilityImpl(rawSDK)
    }
    override val alarmAbility: WKAlarmAbility
        get() = alarmAbilityLazy.value

    private val contactsAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        ContactsAbilityImpl(rawSDK)
    }
    override val contactsAbility: WKContactsAbility
        get() = contactsAbilityLazy.value

    private val cameraAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        CameraAbilityImpl(rawSDK)
    }
    override val cameraAbility: WKCameraAbility
        get() = cameraAbilityLazy.value

    private val finderAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        FinderAbilityImpl(rawSDK)
    }
    override val finderAbility: WKFinderAbility
        get() = finderAbilityLazy.value

    private val weatherAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        WeatherAbilityImpl(rawSDK)
    }
    override val weatherAbility: WKWeatherAbility
        get() = weatherAbilityLazy.value

    private val notificationAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        // Needs the connector's info store, so the first access here also builds the SDK and the
        // connector.
        NotificationAbilityImpl(rawSDK, connectorLazy.value.getInfoStore())
    }
    override val notificationAbility: WKNotificationAbility
        get() = notificationAbilityLazy.value

    private val mediaAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        MediaAbilityImpl(rawSDK)
    }
    override val mediaAbility: WKMediaAbility
        get() = mediaAbilityLazy.value

    private val remindAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        RemindAbilityImpl(rawSDK)
    }
    override val remindAbility: WKRemindAbility
        get() = remindAbilityLazy.value

    private val functionAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        // Reads only the info store, but connectorLazy still creates the SDK first. The unit,
        // raise-wakeup and activity abilities below work the same way.
        FunctionAbilityImpl(connectorLazy.value.getInfoStore())
    }
    override val functionAbility: WKFunctionAbility
        get() = functionAbilityLazy.value

    private val unitAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnitAbilityImpl(connectorLazy.value.getInfoStore())
    }
    override val unitAbility: WKUnitAbility
        get() = unitAbilityLazy.value

    private val dndAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        // Unsupported abilities are still held in lazies, so each getter returns one stable
        // instance.
        UnsupportedDndAbility()
    }
    override val dndAbility: WKDndAbility
        get() = dndAbilityLazy.value

    private val raiseWakeupAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        RaiseWakeupAbilityImpl(connectorLazy.value.getInfoStore())
    }
    override val raiseWakeupAbility: WKRaiseWakeupAbility
        get() = raiseWakeupAbilityLazy.value

    private val womenHealthAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedWomenHealthAbility()
    }
    override val womenHealthAbility: WKWomenHealthAbility
        get() = womenHealthAbilityLazy.value

    private val musicAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        SjMusicAbility(rawSDK)
    }
    override val musicAbility: WKMusicAbility
        get() = musicAbilityLazy.value

    private val otaAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        SjOtaAbility(rawSDK)
    }
    override val otaAbility: WKOtaAbility
        get() = otaAbilityLazy.value

    /**
     * Created eagerly when the kit is constructed, unlike the lazy abilities around it.
     */
    override val gameUIAbility: WKGameUIAbility = DefaultGameUIAbility()
    /**
     * These getters build a new object on every access, so two reads do not return the same
     * instance.
     */
    override val eBookAbility: WKEBookAbility
        get() = UnsupportedEBookAbility()
    override val locationMapAbility: WKLocationMapAbility
        get() = UnsupportedLocationMapAbility()
    override val logAbility: WKLogAbility
        get() = UnsupportedLogAbility()
    override val sportUIAbility: WKSportUIAbility
        get() = UnsupportedSportUiAbility()

    /**
     * The getter refers to fileAbilityLazy, which is declared below. This works because the getter
     * runs only after construction, when that lazy has been initialized.
     */
    override val fileAbility: WKFileAbility
        get() = fileAbilityLazy.value
    private val fileAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        DefaultFileAbility()
    }

    override val albumAbility: WKAlbumAbility
        get() = UnsupportedAlbumAbility()

    private val dialAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        WatchDialAbility(rawSDK)
    }
    override val dialAbility: WKDialAbility
        get() = dialAbilityLazy.value

    private val dialStyleAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        // Forces the device and dial lazies first. The device ability in turn builds the
        // connector, so the first access here can create the SDK, connector, device and dial
        // abilities in that order.
        CustomDialStyleAbility(rawSDK, deviceAbilityLazy.value, dialAbilityLazy.value)
    }
    override val dialStyleAbility: WKDialStyleAbility
        get() = dialStyleAbilityLazy.value

    private val activityAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        ActivityAbility(connectorLazy.value.getInfoStore())
    }
    override val activityAbility: WKActivityAbility
        get() = activityAbilityLazy.value

    private val heartRateAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        HeartRateAbility(rawSDK, connectorLazy.value.getInfoStore())
    }
    override val heartRateAbility: WKHeartRateAbility
        get() = heartRateAbilityLazy.value

    private val bloodOxygenAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        BloodOxygenAbility(rawSDK)
    }
    override val bloodOxygenAbility: WKBloodOxygenAbility
        get() = bloodOxygenAbilityLazy.value

    private val pressureAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        // Built with no SDK or connector, so accessing it does not trigger their creation. The
        // sport ability below does the same.
        PressureAbility()
    }
    override val pressureAbility: WKPressureAbility
        get() = pressureAbilityLazy.value

    private val bloodPressureAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        BloodPressureAbility(rawSDK)
    }
    override val bloodPressureAbility: WKBloodPressureAbility
        get() = bloodPressureAbilityLazy.value

    private val temperatureAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        // Takes the SDK, so first access creates it if it does not exist yet.
        StubTemperatureAbility(rawSDK)
    }
    override val temperatureAbility: WKTemperatureAbility
        get() = temperatureAbilityLazy.value

    private val sportAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        SportAbility()
    }
    override val sportAbility: WKSportAbility
        get() = sportAbilityLazy.value

    /**
     * Eager default instance, set at construction like gameUIAbility.
     */
    override val sleepAbility: WKSleepAbility = DefaultSleepAbility()

    private val businessCardAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedBusinessCardAbility()
    }
    override val businessCardAbility: WKBusinessCardAbility
        get() = businessCardAbilityLazy.value

    private val paymentCodeAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedPaymentCodeAbility()
    }
    override val paymentCodeAbility: WKPaymentCodeAbility
        get() = paymentCodeAbilityLazy.value

    private val aiAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedAiAbility()
    }
    override val aiAbility: WKAIAbility
        get() = aiAbilityLazy.value

    private val speechAiAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        DefaultSpeechAiAbility()
    }
    override val speechAiAbility: WKSpeechAiAbility
        get() = speechAiAbilityLazy.value

    private val muslimAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedMuslimAbility()
    }
    override val muslimAbility: WKMuslimAbility
        get() = muslimAbilityLazy.value

    private val worldClockAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedWorldClockAbility()
    }
    override val worldClockAbility: WKWorldClockAbility
        get() = worldClockAbilityLazy.value

    /**
     * Eager default instance, set at construction.
     */
    override val scheduleAbility: WKScheduleAbility = DefaultScheduleAbility()

    private val lockAbilityLazy = lazy(LazyThreadSafetyMode.NONE) {
        UnsupportedLockAbility()
    }
    override val lockAbility: WKLockAbility
        get() = lockAbilityLazy.value

    /**
     * Lazily built provider, with no SDK or connector dependency.
     */
    private val b2bLazy = lazy(LazyThreadSafetyMode.NONE) {
        B2bAbilityProvider()
    }
    override val b2b: B2b
        get() = b2bLazy.value

    /**
     * Reads fields rather than getters, so nothing is created just to be released. Order is SDK,
     * then connector, then data share manager. The fields are not cleared, so later getters return
     * the same instances.
     */
    override fun release() {
        rawSdk?.release()
        createdConnector?.release()
        if (dataShareManager.isInitialized()) {
            dataShareManager.value.release()
        }
    }

    /**
     * A new set on each call listing the BLE library's, the SDK's, timeout and interruption
     * exception types.
     */
    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
        return setOf(
            BleException::class.java,
            SJException::class.java,
            TimeoutException::class.java,
            InterruptedException::class.java
        )
    }

    /**
     * Holds the settings the kit reads later. Because the kit keeps this object, setter calls made
     * before the SDK or connector is first created still take effect.
     */
    class Builder(
        override val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val rxBleClient: RxBleClient
    ) : WKWearKit.Builder {
        /**
         * Fixed for this builder; the setters do not change it.
         */
        override val deviceType: WKDeviceType = WKDeviceType.SHEN_JU

        internal var autoSetTime = true
        internal var autoSetLanguage = false

        /**
         * Null by default and passed as is to the SDK constructor.
         */
        internal var logPath: String? = null

        fun setLogPath(logPath: String?): Builder {
            this.logPath = logPath
            return this
        }

        /**
         * Passes this builder itself rather than a copy of its values, along with the shared Lazy
         * and Bluetooth helper.
         */
        override fun build(dataShareManager: Lazy<DataShareManager>, bluetoothHelper: BluetoothHelper): WKWearKit {
            return WKShenJuKit(application, this, dataShareManager, bluetoothHelper)
        }

        /**
         * Default true.
         */
        fun setAutoSetTime(auto: Boolean): Builder {
            // Passed to the connector when it is first built; later changes do not reach an
            // existing connector.
            this.autoSetTime = auto
            return this
        }

        /**
         * Default false.
         */
        fun setAutoSetLanguage(auto: Boolean): Builder {
            // Passed to the connector when it is first built, like autoSetTime.
            this.autoSetLanguage = auto
            return this
        }
    }
}
