/*
 * Implements the PbSDK facade: it takes a configured PbSDK.Builder, keeps its application, BLE
 * client and lifecycle observer, and exposes each device ability as a property. Most abilities are
 * created lazily on first read and wrap the one shared PbConnector held in connectorNow. As a
 * result, the first such read also builds the connector and, through it, the Bluetooth helper. A
 * few abilities need no connector, and two are built eagerly at construction. release() tears down
 * only what was actually created: the speech ability if it was read, a Bluetooth helper this class
 * made itself, and the connector if it exists.
 */
package com.pritezo.wearkit.prototb.internal

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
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
import com.pritezo.wearkit.apis.internal.DefaultFileAbility
import com.pritezo.wearkit.apis.internal.DefaultScheduleAbility
import com.pritezo.wearkit.apis.internal.DefaultSleepAbility
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.apis.test.PbConfigGetTest
import com.pritezo.wearkit.prototb.apis.test.PbToolTest
import com.pritezo.wearkit.prototb.internal.ability.b2b.B2bAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.base.AlarmAbility
import com.pritezo.wearkit.prototb.internal.ability.base.BatteryAbility
import com.pritezo.wearkit.prototb.internal.ability.base.CameraAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.base.ContactsAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.base.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.ability.base.FinderAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.base.LanguageAbility
import com.pritezo.wearkit.prototb.internal.ability.base.MediaAbility
import com.pritezo.wearkit.prototb.internal.ability.base.ProtoNotificationAbility
import com.pritezo.wearkit.prototb.internal.ability.base.PbRemindAbility
import com.pritezo.wearkit.prototb.internal.ability.base.PbTimeAbility
import com.pritezo.wearkit.prototb.internal.ability.base.WeatherAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.config.DndConfigAbility
import com.pritezo.wearkit.prototb.internal.ability.config.FunctionConfigAbility
import com.pritezo.wearkit.prototb.internal.ability.config.RaiseWakeupAbility
import com.pritezo.wearkit.prototb.internal.ability.config.UnitConfigAbility
import com.pritezo.wearkit.prototb.internal.ability.config.WomenHealthAbility
import com.pritezo.wearkit.prototb.internal.ability.data.ActivityAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.data.BloodOxygenAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.data.BloodPressureAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.data.HeartRateAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.data.PressureAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.data.SportAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.data.TemperatureAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.dial.DialAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.dial.ProtoTbDialStyleAbility
import com.pritezo.wearkit.prototb.internal.ability.file.UnsupportedAlbumAbility
import com.pritezo.wearkit.prototb.internal.ability.file.UnsupportedEBookAbility
import com.pritezo.wearkit.prototb.internal.ability.file.GameUIAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.file.FileLocationMapAbility
import com.pritezo.wearkit.prototb.internal.ability.file.LogAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.file.MusicAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.file.OtaAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.file.SportUIAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.special.StubAiAbility
import com.pritezo.wearkit.prototb.internal.ability.special.BusinessCardAbility
import com.pritezo.wearkit.prototb.internal.ability.special.LockAbility
import com.pritezo.wearkit.prototb.internal.ability.special.PbMuslimAbility
import com.pritezo.wearkit.prototb.internal.ability.special.PbPaymentCodeAbility
import com.pritezo.wearkit.prototb.internal.ability.special.WorldClockAbilityImpl
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechAiAbilityImpl
import com.pritezo.wearkit.prototb.internal.test.PbConfigReader
import com.pritezo.wearkit.prototb.internal.test.PbToolExecutor

import timber.log.Timber

/**
 * Each property returns one instance per PbSdkImpl, because lazies cache their first value and
 * plain vals are fixed at construction. Callers can therefore keep ability references and get the
 * same object on every later read.
 */
internal class PbSdkImpl(builder: PbSDK.Builder) : PbSDK {

    init {
        // Runs first during construction, before the property initializers below, because Kotlin
        // runs init blocks and initializers in declaration order. It only logs, so moving it would
        // change no state.
        Timber.i("PbSDK_v%s", "3.0.2.8-SNAPSHOT")
    }

    override val application: Application = builder.application
    /**
     * Initialized eagerly at construction. It reads application, so it must stay declared after
     * that property, since initializers run top to bottom. When the builder supplies no client, a
     * new one is created from the application here.
     */
    override val rxBleClient: RxBleClient = builder.rxBleClient ?: RxBleClient.create(application)
    /**
     * Taken unchanged from the builder and passed to both the connector and the scanner.
     */
    override val processLifecycleObserver = builder.processLifecycleObserver

    // Only a helper created here is released by this SDK; one supplied by the builder is left alone.
    private var createdBluetoothHelper: BluetoothHelper? = null
    /**
     * Nothing is created until the first read; reading scanner, connectorNow or any
     * connector-backed ability triggers it. Only when the builder gave no helper is one made here
     * with the Pb# tag, and only that one is recorded for release().
     */
    override val bluetoothHelper: BluetoothHelper by lazy {
        builder.bluetoothHelper ?: BluetoothHelper.newInstance(application, "Pb#").also {
            createdBluetoothHelper = it
        }
    }

    /**
     * Stays null until connectorNow is first read. This lets release() check for a connector
     * without touching the lazy, which would build a connector only to release it.
     */
    private var connectorCache: PbConnector? = null
    /**
     * The single connector shared by every connector-backed ability below. The builder's built-in
     * features and test settings are passed straight through, and building the connector first
     * forces bluetoothHelper.
     */
    internal val connectorNow: PbConnector by lazy {
        PbConnector(
            application, rxBleClient, processLifecycleObserver, bluetoothHelper,
            builder.builtInFeatures, builder.testStrictMode, builder.testDeviceNameRegex
        ).also {
            connectorCache = it
        }
    }

    /**
     * A getter rather than a stored value, so reading connector is what triggers creation of
     * connectorNow.
     */
    override val connector: WKConnector
        get() = connectorNow

    /**
     * Like the other lazies this is synchronized, so concurrent first reads share one PbScanner.
     */
    override val scanner: WKScanner by lazy {
        // Needs the BLE client and Bluetooth helper but not the connector, so scanning can start
        // without any connector being built.
        PbScanner(rxBleClient, processLifecycleObserver, bluetoothHelper)
    }

    override val deviceAbility: WKDeviceAbility by lazy {
        // The only ability here that also takes the builder's dataShareManager.
        PbDeviceAbility(connectorNow, builder.dataShareManager)
    }
    override val timeAbility: WKTimeAbility by lazy {
        PbTimeAbility(connectorNow)
    }
    override val languageAbility: WKLanguageAbility by lazy {
        LanguageAbility(connectorNow)
    }
    override val batteryAbility: WKBatteryAbility by lazy {
        BatteryAbility(connectorNow)
    }
    override val alarmAbility: WKAlarmAbility by lazy {
        AlarmAbility(connectorNow)
    }
    override val contactsAbility: WKContactsAbility by lazy {
        ContactsAbilityImpl(connectorNow)
    }
    override val cameraAbility: WKCameraAbility by lazy {
        CameraAbilityImpl(connectorNow)
    }
    override val finderAbility: WKFinderAbility by lazy {
        FinderAbilityImpl(connectorNow)
    }
    override val weatherAbility: WKWeatherAbility by lazy {
        WeatherAbilityImpl(connectorNow)
    }
    override val notificationAbility: WKNotificationAbility by lazy {
        ProtoNotificationAbility(connectorNow)
    }
    override val mediaAbility: WKMediaAbility by lazy {
        MediaAbility(connectorNow)
    }
    override val remindAbility: WKRemindAbility by lazy {
        PbRemindAbility(connectorNow)
    }

    override val functionAbility: WKFunctionAbility by lazy {
        FunctionConfigAbility(connectorNow)
    }
    override val unitAbility: WKUnitAbility by lazy {
        UnitConfigAbility(connectorNow)
    }
    override val dndAbility: WKDndAbility by lazy {
        DndConfigAbility(connectorNow)
    }
    override val raiseWakeupAbility: WKRaiseWakeupAbility by lazy {
        RaiseWakeupAbility(connectorNow)
    }
    override val womenHealthAbility: WKWomenHealthAbility by lazy {
        WomenHealthAbility(connectorNow)
    }
    override val musicAbility: WKMusicAbility by lazy {
        MusicAbilityImpl(connectorNow)
    }
    override val eBookAbility: WKEBookAbility by lazy {
        // Built without the connector, so reading eBookAbility or albumAbility never creates one.
        UnsupportedEBookAbility()
    }
    override val albumAbility: WKAlbumAbility by lazy {
        UnsupportedAlbumAbility()
    }
    override val otaAbility: WKOtaAbility by lazy {
        OtaAbilityImpl(connectorNow)
    }
    override val sportUIAbility: WKSportUIAbility by lazy {
        SportUIAbilityImpl(connectorNow)
    }
    override val gameUIAbility: WKGameUIAbility by lazy {
        GameUIAbilityImpl(connectorNow)
    }
    override val logAbility: WKLogAbility by lazy {
        LogAbilityImpl(connectorNow)
    }
    override val locationMapAbility: WKLocationMapAbility by lazy {
        FileLocationMapAbility(connectorNow)
    }
    override val fileAbility: WKFileAbility by lazy {
        // Takes no arguments, so it is not tied to this SDK's connector.
        DefaultFileAbility()
    }
    override val dialAbility: WKDialAbility by lazy {
        DialAbilityImpl(connectorNow)
    }
    override val dialStyleAbility: WKDialStyleAbility by lazy {
        // Reads dialAbility and deviceAbility, so its first read creates both if they do not exist
        // yet. It shares the same instances those properties return.
        ProtoTbDialStyleAbility(connectorNow, dialAbility, deviceAbility)
    }
    override val activityAbility: WKActivityAbility by lazy {
        ActivityAbilityImpl(connectorNow)
    }
    override val heartRateAbility: WKHeartRateAbility by lazy {
        HeartRateAbilityImpl(connectorNow)
    }
    override val bloodOxygenAbility: WKBloodOxygenAbility by lazy {
        BloodOxygenAbilityImpl(connectorNow)
    }
    override val pressureAbility: WKPressureAbility by lazy {
        PressureAbilityImpl(connectorNow)
    }
    override val bloodPressureAbility: WKBloodPressureAbility by lazy {
        BloodPressureAbilityImpl(connectorNow)
    }
    override val temperatureAbility: WKTemperatureAbility by lazy {
        // Temperature and sport abilities are built with no arguments, so reading them does not
        // touch the connector.
        TemperatureAbilityImpl()
    }
    override val sportAbility: WKSportAbility by lazy {
        SportAbilityImpl()
    }
    /**
     * Created eagerly at construction, unlike its neighbours, so it exists even if never read and
     * before any connector. scheduleAbility below follows the same pattern.
     */
    override val sleepAbility: WKSleepAbility = DefaultSleepAbility()
    override val businessCardAbility: WKBusinessCardAbility by lazy {
        BusinessCardAbility(connectorNow)
    }
    override val paymentCodeAbility: WKPaymentCodeAbility by lazy {
        PbPaymentCodeAbility(connectorNow)
    }
    override val aiAbility: WKAIAbility by lazy {
        // Built without the connector.
        StubAiAbility()
    }
    /**
     * Kept as an explicit Lazy rather than a delegate so release() can ask isInitialized(). That
     * way it skips the reset when the ability was never read, instead of creating it just to reset
     * it.
     */
    private val speechAiAbilityLazy = lazy { SpeechAiAbilityImpl(connectorNow) }
    override val speechAiAbility: WKSpeechAiAbility get() = speechAiAbilityLazy.value
    override val worldClockAbility: WKWorldClockAbility by lazy {
        WorldClockAbilityImpl(connectorNow)
    }
    override val scheduleAbility: WKScheduleAbility = DefaultScheduleAbility()
    override val lockAbility: WKLockAbility by lazy {
        LockAbility(connectorNow)
    }

    override val muslimAbility: WKMuslimAbility by lazy {
        PbMuslimAbility(connectorNow)
    }

    override val b2b: B2b by lazy {
        B2bAbilityImpl(connectorNow)
    }

    override val configGetTest: PbConfigGetTest by lazy {
        // Test-only interfaces, backed by the same shared connector as the production abilities.
        PbConfigReader(connectorNow)
    }

    override val toolTest: PbToolTest by lazy {
        PbToolExecutor(connectorNow)
    }

    /**
     * Steps run in this order: reset the speech AI ability, release the helper this class made,
     * then release the connector. No lazy or cache is cleared, so a second call repeats the same
     * calls on the same objects. A property first read after release() still builds a new
     * instance, and other abilities receive no teardown call here.
     */
    override fun release() {
        // Example: if speechAiAbility was never read, isInitialized() is false, so nothing is
        // constructed or reset.
        if (speechAiAbilityLazy.isInitialized()) {
            speechAiAbilityLazy.value.reset()
        }
        // Null when the helper came from the builder or was never read, so in either case nothing
        // is released.
        createdBluetoothHelper?.release()
        // Null when connectorNow was never read, either through connector or through any ability
        // built on it, so there is no connector to release.
        connectorCache?.release()
    }
}
