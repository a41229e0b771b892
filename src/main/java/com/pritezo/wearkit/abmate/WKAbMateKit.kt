/*
 * Adapts an AbMate SDK to the WKWearKit interface. A Builder collects the application, lifecycle
 * observer, BLE client and two startup flags, and build hands that builder to the kit, which keeps
 * it and reads it only when the SDK is first created. The scanner, the connector and several
 * abilities go through rawSDK, so the first read of any of them creates the AbMateSDK. Bluetooth
 * adapter state comes from BluetoothHelper and never triggers that creation. release tears down
 * only what was created: the SDK if present, and the shared-data manager if its Lazy was
 * initialized.
 */
package com.pritezo.wearkit.abmate

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.abmate.apis.model.AbMateBuiltInFeatures
import com.pritezo.wearkit.abmate.internal.ability.base.InternalBatteryAbility
import com.pritezo.wearkit.abmate.internal.ability.base.InternalContactsAbility
import com.pritezo.wearkit.abmate.internal.ability.base.InternalNotificationAbility
import com.pritezo.wearkit.abmate.internal.ability.config.InternalFunctionAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalDialAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalDialStyleAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalMusicAbility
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
import com.pritezo.wearkit.apis.internal.DefaultGameUIAbility
import com.pritezo.wearkit.apis.internal.DefaultLocationMapAbility
import com.pritezo.wearkit.apis.internal.DefaultScheduleAbility
import com.pritezo.wearkit.apis.internal.DefaultSleepAbility
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import io.reactivex.rxjava3.core.Observable

/**
 * WKWearKit implementation for AbMate devices.
 */
class WKAbMateKit private constructor(
    override val application: Application,
    private val builder: Builder,
    private val dataShareManager: Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper
) : WKWearKit {

    /**
     * Volatile so that a thread reading this field outside the lock in rawSDK sees the instance
     * another thread published inside the lock. It stays null until rawSDK is first read.
     */
    @Volatile
    private var sdk: AbMateSDK? = null
    /**
     * Built once, when the kit is constructed, and returned on every read.
     */
    override val gameUIAbility: WKGameUIAbility = DefaultGameUIAbility()
    /**
     * Built on the first read, with no locking around the initializer (LazyThreadSafetyMode.NONE).
     */
    override val locationMapAbility: WKLocationMapAbility by lazy(LazyThreadSafetyMode.NONE) {
        DefaultLocationMapAbility()
    }
    override val sleepAbility: WKSleepAbility = DefaultSleepAbility()

    override val scheduleAbility: WKScheduleAbility = DefaultScheduleAbility()

    /**
     * The kit keeps this builder and reads its flags in createRawSDK, not in build. A setter
     * called after build but before the first rawSDK read therefore still changes the SDK's
     * features. Once the SDK exists, later changes have no effect.
     */
    class Builder(
        override val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val rxBleClient: RxBleClient
    ) : WKWearKit.Builder {

        // Fixed for this kit, so it identifies the device family whatever arguments the builder
        // receives.
        override val deviceType: WKDeviceType = WKDeviceType.AB_MATE

        // Default flags: time sync on, language sync off. Both are copied into
        // AbMateBuiltInFeatures when the SDK is created.
        internal var autoSetTime = true
        internal var autoSetLanguage = false

        // apply returns this builder, so setters can be chained before build.
        fun setAutoSetTime(auto: Boolean) = apply {
            autoSetTime = auto
        }

        fun setAutoSetLanguage(auto: Boolean) = apply {
            autoSetLanguage = auto
        }

        // Creates no SDK here. dataShareManager stays an uninitialized Lazy until something reads
        // it.
        override fun build(
            dataShareManager: Lazy<DataShareManager>,
            bluetoothHelper: BluetoothHelper
        ): WKWearKit {
            return WKAbMateKit(application, this, dataShareManager, bluetoothHelper)
        }
    }

    // Creates the SDK on first use, guarded by double-checked locking
    override val rawSDK: AbMateSDK get() {
        // The first check skips the lock once the SDK exists. The second check, inside the lock,
        // stops a thread that waited on the lock from building a second SDK after another thread
        // already stored one.
        return sdk ?: synchronized(this) {
            sdk ?: createRawSDK().also { sdk = it }
        }
    }

    /**
     * rawSDK is evaluated when this method is called, not on subscription. So calling it creates
     * the SDK even if nobody subscribes, and every subscriber gets that same instance and then
     * completion.
     */
    override fun observeRawSDK(): Observable<Any> {
        return Observable.just(rawSDK)
    }

    /**
     * This kit wraps no other kit, so it returns itself.
     */
    override val proxyKit: WKWearKit get() {
        return this
    }

    /**
     * Reading this forces the Lazy to create the DataShareManager if it has not been created yet.
     */
    override val dataSharer: DataShareManager get() {
        return dataShareManager.value
    }

    override fun release() {

        // Reads the field rather than rawSDK, so releasing never creates an SDK just to release
        // it. The field is not cleared afterwards, so a later rawSDK read returns this same
        // instance.
        sdk?.release()
        // The check avoids creating a DataShareManager only to release it.
        if (dataShareManager.isInitialized()) {
            dataShareManager.value.release()
        }
    }

    /**
     * Reading the scanner creates the SDK on first use through rawSDK.
     */
    override val scanner: WKScanner
        get() {
            return rawSDK.scanner
        }

    /**
     * Reading the connector also goes through rawSDK, so it shares the one SDK instance with the
     * scanner.
     */
    override val connector: WKConnector
        get() {
            return rawSDK.connector
        }

    /**
     * Comes from BluetoothHelper, so adapter queries work without creating the SDK.
     */
    override val bluetoothAdapter: BluetoothAdapter
        get() {
            return bluetoothHelper.bluetoothAdapter
        }

    override val bluetoothManager: BluetoothManager
        get() {
            return bluetoothHelper.bluetoothManager
        }

    override val isAdapterEnabled: Boolean
        get() {
            return bluetoothHelper.isAdapterEnabled
        }

    /**
     * Forwards the replay flag unchanged to BluetoothHelper.
     */
    override fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> {
        return bluetoothHelper.observeAdapterEnabled(replay)
    }

    /**
     * Served by the SDK, so this read creates it if needed.
     */
    override val deviceAbility: WKDeviceAbility
        get() {
            return rawSDK.deviceAbility
        }
    override val timeAbility: WKTimeAbility
        get() = throw NotImplementedError()
    override val languageAbility: WKLanguageAbility
        get() = throw NotImplementedError()
    /**
     * A new InternalBatteryAbility is built on every read. The contacts, notification, function,
     * music, dial and dial-style getters below work the same way, so callers should keep the
     * reference they get if they need the same object twice.
     */
    override val batteryAbility: WKBatteryAbility
        get() = InternalBatteryAbility()
    override val alarmAbility: WKAlarmAbility
        get() = throw NotImplementedError()
    override val contactsAbility: WKContactsAbility
        get() = InternalContactsAbility()
    /**
     * Camera and finder abilities come from the SDK instance, so repeated reads return whatever
     * the SDK holds rather than a fresh object.
     */
    override val cameraAbility: WKCameraAbility
        get() = rawSDK.cameraAbility
    override val finderAbility: WKFinderAbility
        get() = rawSDK.finderAbility
    override val weatherAbility: WKWeatherAbility
        get() = throw NotImplementedError()
    override val notificationAbility: WKNotificationAbility
        get() = InternalNotificationAbility()
    override val mediaAbility: WKMediaAbility
        get() = throw NotImplementedError()
    override val remindAbility: WKRemindAbility
        get() = throw NotImplementedError()
    override val functionAbility: WKFunctionAbility
        get() = InternalFunctionAbility()
    override val unitAbility: WKUnitAbility
        get() = throw NotImplementedError()
    override val dndAbility: WKDndAbility
        get() = throw NotImplementedError()
    override val raiseWakeupAbility: WKRaiseWakeupAbility
        get() = throw NotImplementedError()
    override val womenHealthAbility: WKWomenHealthAbility
        get() = throw NotImplementedError()

    override val musicAbility: WKMusicAbility
        get() = InternalMusicAbility()
    override val eBookAbility: WKEBookAbility
        get() = throw NotImplementedError()

    override val albumAbility: WKAlbumAbility
        get() = throw NotImplementedError()

    /**
     * The OTA ability is taken from the SDK, so the first read creates the SDK with the builder's
     * current flags.
     */
    override val otaAbility: WKOtaAbility
        get() {
            return rawSDK.otaAbility
        }

    override val sportUIAbility: WKSportUIAbility
        get() = throw NotImplementedError()

    /**
     * The log and file abilities are both served by the SDK, like OTA above.
     */
    override val logAbility: WKLogAbility
        get() = rawSDK.logAbility

    override val fileAbility: WKFileAbility
        get() = rawSDK.fileAbility

    /**
     * The dial and dial-style abilities are built fresh per read, like the battery ability.
     */
    override val dialAbility: WKDialAbility
        get() = InternalDialAbility()
    override val dialStyleAbility: WKDialStyleAbility
        get() = InternalDialStyleAbility()
    override val activityAbility: WKActivityAbility
        get() = throw NotImplementedError()
    override val heartRateAbility: WKHeartRateAbility
        get() = throw NotImplementedError()
    override val bloodOxygenAbility: WKBloodOxygenAbility
        get() = throw NotImplementedError()
    override val pressureAbility: WKPressureAbility
        get() = throw NotImplementedError()
    override val bloodPressureAbility: WKBloodPressureAbility
        get() = throw NotImplementedError()
    override val temperatureAbility: WKTemperatureAbility
        get() = throw NotImplementedError()
    override val sportAbility: WKSportAbility
        get() = throw NotImplementedError()
    override val businessCardAbility: WKBusinessCardAbility
        get() = throw NotImplementedError()
    override val paymentCodeAbility: WKPaymentCodeAbility
        get() = throw NotImplementedError()
    override val aiAbility: WKAIAbility
        get() = throw NotImplementedError()
    /**
     * The speech AI ability is taken from the SDK, so this read creates the SDK if needed.
     */
    override val speechAiAbility: WKSpeechAiAbility
        get() = rawSDK.speechAiAbility


    override val muslimAbility: WKMuslimAbility
        get() = throw NotImplementedError("An operation is not implemented: Not yet implemented")


    override val worldClockAbility: WKWorldClockAbility
        get() = throw NotImplementedError()


    override val lockAbility: WKLockAbility
        get() = throw NotImplementedError("An operation is not implemented: Not yet implemented")


    override val b2b: B2b
        get() = throw NotImplementedError("An operation is not implemented: Not yet implemented")


    /**
     * Asks the AbMateSDK type directly, so this never needs or creates an SDK instance.
     */
    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
        return AbMateSDK.rxJavaPluginsIgnoreExceptions()
    }

    /**
     * Only rawSDK calls this, inside its lock after the second null check, so it runs at most once
     * per kit. The SDK gets the same BluetoothHelper and DataShareManager Lazy the kit holds, so
     * both share them. With default flags the features are autoSetTime = true and autoSetLanguage
     * = false.
     */
    private fun createRawSDK(): AbMateSDK {
        return AbMateSDK.Builder(builder.application, builder.processLifecycleObserver, dataShareManager)
            .setRxBleClient(builder.rxBleClient)
            .setBuiltInFeatures(
                AbMateBuiltInFeatures(
                    autoSetTime = builder.autoSetTime,
                    autoSetLanguage = builder.autoSetLanguage
                )
            )
            .setBluetoothHelper(bluetoothHelper)
            .build()
    }
}
