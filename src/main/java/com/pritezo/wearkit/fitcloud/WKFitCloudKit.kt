/*
 * Adapts one SDK instance to the WearKit interface. The SDK is built lazily from the builder's
 * flags, its process-lifecycle observer, the BLE client and the shared Bluetooth helper; abilities
 * that wrap SDK parts read rawSDK, so the first such access builds it. Most abilities are getters
 * that wrap an SDK part in a new adapter on each access, a few are lazy and kept, and the device
 * and dial abilities sit in Lazy fields so other abilities share those instances. release shuts
 * the SDK and, only if it was opened, the shared data store.
 */
package com.pritezo.wearkit.fitcloud

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.net.Uri
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.toBuilder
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
import com.pritezo.wearkit.apis.exception.WKException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.fitcloud.ability.b2b.B2bAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.base.BatteryAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.CameraAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.ContactsAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.FcWeatherAbility
import com.pritezo.wearkit.fitcloud.ability.base.FinderAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.FitCloudDeviceAbility
import com.pritezo.wearkit.fitcloud.ability.base.LanguageAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.NotificationAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.base.RemindAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.TimeAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.base.WKAlarmAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.config.DndAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.config.RaiseWakeupAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.config.UnitAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.config.WomenHealthAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.data.ActivityGoalAbility
import com.pritezo.wearkit.fitcloud.ability.data.BloodOxygenAbility
import com.pritezo.wearkit.fitcloud.ability.data.BloodPressureAbility
import com.pritezo.wearkit.fitcloud.ability.data.FcTemperatureAbility
import com.pritezo.wearkit.fitcloud.ability.data.HeartRateAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.data.PressureAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.data.SleepAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.data.SportStateAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.dial.DialAbility
import com.pritezo.wearkit.fitcloud.ability.dial.FcDialStyleAbility
import com.pritezo.wearkit.fitcloud.ability.file.AlbumAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.file.EBookAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.file.FileAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.file.MusicAbilityAdapter
import com.pritezo.wearkit.fitcloud.ability.file.GameUIAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.file.GpsEpoLocationMapAbility
import com.pritezo.wearkit.fitcloud.ability.special.AiHealthAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.special.BusinessCardAbility
import com.pritezo.wearkit.fitcloud.ability.special.FcScheduleAbility
import com.pritezo.wearkit.fitcloud.ability.special.FcWorldClockAbility
import com.pritezo.wearkit.fitcloud.ability.special.LockAbility
import com.pritezo.wearkit.fitcloud.ability.special.MuslimAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.special.PaymentCodeAbilityImpl
import com.pritezo.wearkit.fitcloud.ability.speech.SpeechAiAbilityAdapter
import com.pritezo.wearkit.fitcloud.util.DfuUpgrader
import com.pritezo.wearkit.fitcloud.util.FitCloudStorage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The WearKit of FitCloud watches: the FitCloud SDK ([FcSDK]), made on first use with the
 * builder's settings, behind the WearKit abilities of this package. Abilities the SDK has no
 * counterpart for throw [NotImplementedError], as in the other kits.
 */
class WKFitCloudKit private constructor(
    override val application: Application,
    private val builder: Builder,
    private val dataShareManager: Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper,
) : WKWearKit {

    /**
     * Collects the settings read when the SDK is first built; the builder itself is passed to the
     * kit, which reads its fields from there.
     */
    class Builder(
        override val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val rxBleClient: RxBleClient,
    ) : WKWearKit.Builder {

        /**
         * Always FIT_CLOUD, the device type this builder makes a kit for.
         */
        override val deviceType: WKDeviceType = WKDeviceType.FIT_CLOUD

        /**
         * Defaults: time is auto-set, language is not, and pay support is off.
         */
        internal var autoSetTime = true
        internal var autoSetLanguage = false
        internal var supportWeChatPay = false

        /**
         * Setters return the builder so they can be chained.
         */
        fun setAutoSetTime(auto: Boolean) = apply { autoSetTime = auto }

        fun setAutoSetLanguage(auto: Boolean) = apply { autoSetLanguage = auto }

        /** Whether the SDK takes part in the watch's WeChat Pay certification. */
        fun setSupportWeChatPay(support: Boolean) = apply { supportWeChatPay = support }

        /**
         * Receives the shared data store and Bluetooth helper; the store is not opened here.
         */
        override fun build(dataShareManager: Lazy<out DataShareManager>, bluetoothHelper: BluetoothHelper): WKWearKit {
            // Kotlin's Lazy is covariant in its type, so the unchecked cast changes nothing at
            // runtime; the kit only reads value and isInitialized.
            @Suppress("UNCHECKED_CAST")
            return WKFitCloudKit(application, this, dataShareManager as Lazy<DataShareManager>, bluetoothHelper)
        }
    }

    /** The SDK, made on first use with the builder's settings as they are then. */
    override val rawSDK: FcSDK by lazy {
        // Kotlin's lazy is synchronized by default, so concurrent first reads still build only one
        // SDK.
        FcSDK.Builder(application, builder.processLifecycleObserver)
            .setRxBleClient(builder.rxBleClient)
            .setBluetoothHelper(bluetoothHelper)
            .setBuiltInFeatures(FcBuiltInFeatures().apply {
                // The three builder flags map one to one onto the SDK's built-in features.
                autoSetTime = builder.autoSetTime
                autoSetLanguage = builder.autoSetLanguage
                wechatPay = builder.supportWeChatPay
            })
            .build()
    }

    /**
     * Wraps the SDK connector once; connector, device ability and activity ability share this
     * instance.
     */
    private val internalConnector by lazy { WKFitCloudConnector(rawSDK.connector) }
    /**
     * Used only by the device ability, so it opens on that ability's first use.
     */
    private val storage by lazy { FitCloudStorage(application) }
    /**
     * Held as a Lazy field; the deviceAbility getter and the AI ability's sleep-algorithm lambda
     * both read its value, so they share one instance.
     */
    private val deviceAbilityLazy = lazy { FitCloudDeviceAbility(rawSDK, internalConnector, storage, dataShareManager) }
    /**
     * Shared by dialAbility and dialStyleAbility, so both use the same DialAbility instance.
     */
    private val dialAbilityLazy = lazy { DialAbility(rawSDK) }

    /**
     * rawSDK is read when this method is called, not on subscription, so calling it builds the
     * SDK; the stream emits that one instance and completes.
     */
    override fun observeRawSDK(): Observable<Any> = Observable.just(rawSDK)

    /**
     * The kit is its own proxy.
     */
    override val proxyKit: WKWearKit get() = this

    /**
     * Reading this opens the shared data store if it is not open yet.
     */
    override val dataSharer: DataShareManager get() = dataShareManager.value

    /**
     * A new scanner object is made on every access.
     */
    override val scanner: WKScanner
        get() = object : WKScanner {
            // Never recognises a QR code, so ActivationCallback moves on to the next kit's
            // scanner.
            override fun qrcode(content: String): WKQrCodeResult? = null

            override fun scan(type: WKDeviceType, durationSeconds: Int, keepAlive: Boolean, ignoreFilter: Boolean): Observable<WKScanResult> {
                // Any other device type gets an empty stream that completes at once.
                if (type != WKDeviceType.FIT_CLOUD) return Observable.empty()
                // The SDK's scanner hands its third argument on as keepAlive and its fourth as ignoreFilter.
                return rawSDK.scanner.scan(durationSeconds.toLong(), TimeUnit.SECONDS, keepAlive, ignoreFilter)
                    .map { WKScanResult(it.bleDevice.bluetoothDevice, it.name, it.rssi, it.projectNum, it.subProjectNum) }
            }
        }

    /**
     * Exposes the same wrapper built once by internalConnector.
     */
    override val connector: WKConnector get() = internalConnector

    /**
     * Bluetooth state comes from the helper given to build, not from the SDK, so reading it never
     * builds the SDK.
     */
    override val bluetoothAdapter: BluetoothAdapter get() = bluetoothHelper.bluetoothAdapter
    override val bluetoothManager: BluetoothManager get() = bluetoothHelper.bluetoothManager
    override val isAdapterEnabled: Boolean get() = bluetoothHelper.isAdapterEnabled

    override fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> = bluetoothHelper.observeAdapterEnabled(replay)

    /**
     * Same instance on every access, through deviceAbilityLazy.
     */
    override val deviceAbility: WKDeviceAbility get() = deviceAbilityLazy.value
    /**
     * Getter-backed abilities like this wrap the SDK part in a new adapter on every access; a
     * caller holding one keeps working with the same SDK.
     */
    override val timeAbility: WKTimeAbility get() = TimeAbilityAdapter(rawSDK.connector)
    override val languageAbility: WKLanguageAbility get() = LanguageAbilityAdapter(rawSDK.connector)
    override val batteryAbility: WKBatteryAbility get() = BatteryAbilityAdapter(rawSDK.batteryAbility)
    override val alarmAbility: WKAlarmAbility get() = WKAlarmAbilityImpl(rawSDK.connector)
    override val contactsAbility: WKContactsAbility get() = ContactsAbilityAdapter(rawSDK)
    /**
     * Held by lazy: one camera adapter for the kit's lifetime, made on first access.
     */
    override val cameraAbility: WKCameraAbility by lazy { CameraAbilityAdapter(rawSDK.connector) }
    override val finderAbility: WKFinderAbility get() = FinderAbilityAdapter(rawSDK.connector)
    override val weatherAbility: WKWeatherAbility get() = FcWeatherAbility(rawSDK.connector)
    override val notificationAbility: WKNotificationAbility by lazy { NotificationAbilityImpl(rawSDK) }
    /**
     * Throws on the property read itself, before any method can be called.
     */
    override val mediaAbility: WKMediaAbility get() = throw NotImplementedError()
    override val remindAbility: WKRemindAbility get() = RemindAbilityAdapter(rawSDK.remindAbility)

    /**
     * A fresh adapter on every access that converts between the SDK's config and WKFunctionConfig
     * through FUNCTION_FLAGS.
     */
    override val functionAbility: WKFunctionAbility
        get() = object : WKFunctionAbility {
            // Each read converts the SDK's current config again with toWk.
            override fun getConfig(): WKFunctionConfig = rawSDK.functionAbility.config.toWk()

            override fun observeConfig(replay: Boolean): Observable<WKFunctionConfig> =
                rawSDK.functionAbility.observeConfig(replay).map { it.toWk() }

            override fun setConfig(config: WKFunctionConfig): Completable {
                // Starts from the SDK's current config, so flags outside FUNCTION_FLAGS keep their
                // values and only the four listed ones are taken from config.
                val builder = rawSDK.functionAbility.config.toBuilder()
                FUNCTION_FLAGS.forEach { builder.setFlagEnabled(it, config.isFlagEnabled(it)) }
                // The merge happens when setConfig is called, before the Completable is
                // subscribed.
                return rawSDK.functionAbility.setConfig(builder.create())
            }
        }

    /**
     * Unit settings wrap the SDK's function ability rather than its connector.
     */
    override val unitAbility: WKUnitAbility get() = UnitAbilityImpl(rawSDK.functionAbility)
    override val dndAbility: WKDndAbility get() = DndAbilityImpl(rawSDK.connector)
    override val raiseWakeupAbility: WKRaiseWakeupAbility get() = RaiseWakeupAbilityImpl(rawSDK.connector)
    override val womenHealthAbility: WKWomenHealthAbility get() = WomenHealthAbilityImpl(rawSDK.connector)
    override val musicAbility: WKMusicAbility get() = MusicAbilityAdapter(rawSDK.musicAbility)
    override val eBookAbility: WKEBookAbility get() = EBookAbilityAdapter(rawSDK.eBookAbility)
    /**
     * File-type abilities wrap the matching SDK ability and are rebuilt on each access.
     */
    override val albumAbility: WKAlbumAbility get() = AlbumAbilityAdapter(rawSDK.albumAbility)

    /** A firmware file goes to the watch through the SDK's DFU manager; emits the progress. */
    override val otaAbility: WKOtaAbility
        get() = object : WKOtaAbility {
            // The File is turned into a file Uri for DfuUpgrader, which works on the SDK connector
            // with the FIRMWARE DFU type; the getter makes a new object on every access.
            override fun ota(bin: File): Observable<Int> =
                DfuUpgrader.startDfu(rawSDK.connector, FcDfuManager.DfuType.FIRMWARE, Uri.fromFile(bin), 0)
        }

    /**
     * Like mediaAbility, these throw as soon as the property is read.
     */
    override val sportUIAbility: WKSportUIAbility get() = throw NotImplementedError()
    override val logAbility: WKLogAbility get() = throw NotImplementedError()
    override val fileAbility: WKFileAbility get() = FileAbilityImpl(rawSDK.fileAbility)
    override val dialAbility: WKDialAbility get() = dialAbilityLazy.value
    /**
     * Made once, with the device ability and the shared DialAbility from dialAbilityLazy.
     */
    override val dialStyleAbility: WKDialStyleAbility by lazy { FcDialStyleAbility(rawSDK, deviceAbility, dialAbilityLazy.value) }
    /**
     * Gets both the raw SDK connector and the WearKit connector wrapper.
     */
    override val activityAbility: WKActivityAbility by lazy { ActivityGoalAbility(rawSDK.connector, internalConnector) }
    override val heartRateAbility: WKHeartRateAbility get() = HeartRateAbilityImpl(rawSDK.connector)
    override val bloodOxygenAbility: WKBloodOxygenAbility get() = BloodOxygenAbility(rawSDK.connector)
    override val pressureAbility: WKPressureAbility get() = PressureAbilityImpl(rawSDK.connector)
    override val bloodPressureAbility: WKBloodPressureAbility get() = BloodPressureAbility(rawSDK.connector)
    override val temperatureAbility: WKTemperatureAbility get() = FcTemperatureAbility(rawSDK.connector)
    override val sportAbility: WKSportAbility get() = SportStateAbilityImpl(rawSDK.sportAbility)
    override val sleepAbility: WKSleepAbility get() = SleepAbilityImpl(rawSDK.connector)
    override val businessCardAbility: WKBusinessCardAbility get() = BusinessCardAbility(application, rawSDK.connector)
    override val paymentCodeAbility: WKPaymentCodeAbility get() = PaymentCodeAbilityImpl(application, rawSDK.connector)

    /**
     * Made once; the lambdas read the connected device's address, the token and the device info's
     * sleep algorithm at each call, so they follow the current connection rather than values fixed
     * at creation, and the address is null while no device is set.
     */
    override val aiAbility: WKAIAbility by lazy {
        AiHealthAbilityImpl(
            rawSDK.speechAigcAbility,
            dataShareManager,
            { rawSDK.connector.device?.address },
            { WKDeviceType.FIT_CLOUD },
            { rawSDK.connector.deviceToken },
            { deviceAbilityLazy.value.deviceInfo.sleepAlgorithm },
        )
    }

    /**
     * Wraps the SDK's speech AI ability once, apart from the AI health ability above.
     */
    override val speechAiAbility: WKSpeechAiAbility by lazy { SpeechAiAbilityAdapter(rawSDK.speechAiAbility) }
    override val muslimAbility: WKMuslimAbility by lazy { MuslimAbilityImpl(rawSDK) }
    /**
     * Returns the very same instance as muslimAbility.
     */
    override val prayerAbility: WKMuslimAbility get() = muslimAbility
    override val worldClockAbility: WKWorldClockAbility get() = FcWorldClockAbility(rawSDK.connector)
    override val lockAbility: WKLockAbility get() = LockAbility(rawSDK.connector)
    override val scheduleAbility: WKScheduleAbility get() = FcScheduleAbility(rawSDK.connector)
    /**
     * Built once with the application, the connector and the SDK's location-map ability.
     */
    override val locationMapAbility: WKLocationMapAbility by lazy {
        GpsEpoLocationMapAbility(application, rawSDK.connector, rawSDK.locationMapAbility)
    }
    override val gameUIAbility: WKGameUIAbility by lazy { GameUIAbilityImpl(rawSDK) }
    /**
     * A new B2B wrapper around the connector on each access.
     */
    override val b2b: B2b get() = B2bAbilityImpl(rawSDK.connector)

    /**
     * A new set of four exception classes is returned on every call: BLE, WearKit, timeout and
     * interruption.
     */
    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> = setOf(
        BleException::class.java,
        WKException::class.java,
        TimeoutException::class.java,
        InterruptedException::class.java,
    )

    override fun release() {
        // rawSDK is lazy, so this call builds the SDK if nothing read it before.
        rawSDK.release()
        // The data store is released only if it was opened, so release does not open it just to
        // close it.
        if (dataShareManager.isInitialized()) dataShareManager.value.release()
    }

    /**
     * Builds the WearKit bit value from the flags in FUNCTION_FLAGS only: starting at 0, with
     * WEAR_HAND and WEATHER enabled it ends as WEAR_HAND or WEATHER, and any other SDK flag is
     * dropped.
     */
    private fun FcFunctionConfig.toWk(): WKFunctionConfig {
        var value = 0
        FUNCTION_FLAGS.forEach { if (isFlagEnabled(it)) value = value or it }
        return WKFunctionConfig(value)
    }

    private companion object {
        /**
         * The flags both conversions handle; adding one here makes toWk read it and setConfig copy
         * it.
         */
        val FUNCTION_FLAGS = intArrayOf(
            WKFunctionConfig.Flag.WEAR_HAND,
            WKFunctionConfig.Flag.TIME_FORMAT,
            WKFunctionConfig.Flag.WEATHER,
            WKFunctionConfig.Flag.HEALTH_ENHANCED,
        )
    }
}
