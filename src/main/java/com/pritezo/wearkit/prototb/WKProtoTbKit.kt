/*
 * Implements WKWearKit for the PROTO_TB device type by creating a PbSDK on first use and
 * forwarding the connector, scanner and every ability getter to it. Bluetooth adapter state comes
 * from the shared BluetoothHelper rather than from the SDK. Builder collects options and, in
 * build, receives the lazily created DataShareManager and the helper. Those options are read only
 * when the SDK is first created, either through rawSDK or any forwarding getter. release tears
 * down only the parts that were actually created.
 */
package com.pritezo.wearkit.prototb

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import com.polidea.rxandroidble3.RxBleClient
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
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.apis.model.PbBuiltInFeatures
import io.reactivex.rxjava3.core.Observable

/**
 * The constructor is private, so instances come only from Builder.build. The builder itself is
 * stored and its flags are read later in createSdk. As a result, setAutoSetTime or
 * setAutoSetLanguage called after build but before the first rawSDK access still take effect.
 */
class WKProtoTbKit private constructor(
    override val application: Application,
    private val builder: Builder,
    private val dataShareManager: kotlin.Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper
) : WKWearKit {

    /**
     * Volatile makes the write done under the lock visible to threads that read it in the unlocked
     * first check.
     */
    @Volatile
    private var _sdk: PbSDK? = null

    /**
     * Double-checked locking: if two threads reach this at once, both see null, but only the first
     * to enter the lock creates the SDK. The second finds it set on the inner check and returns
     * the same instance.
     */
    override val rawSDK: PbSDK
        get() {
            if (_sdk == null) {
                synchronized(this) {
                    if (_sdk == null) {
                        _sdk = createSdk()
                    }
                }
            }
            return _sdk!!
        }

    /**
     * The lazy DataShareManager is passed itself rather than its value, so building the SDK does
     * not force DataShareManager to be created.
     */
    private fun createSdk(): PbSDK {
        return PbSDK.Builder(
            builder.application,
            builder.processLifecycleObserver,
            dataShareManager
        )
            .setRxBleClient(builder.rxBleClient)
            .setBuiltInFeatures(
                PbBuiltInFeatures(
                    autoSetTime = builder.autoSetTime,
                    autoSetLanguage = builder.autoSetLanguage,
                )
            )
            .setBluetoothHelper(bluetoothHelper)
            .build()
    }

    /**
     * Delegates to the PbSDK companion, so it works without creating an SDK instance.
     */
    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
        return PbSDK.rxJavaPluginsIgnoreExceptions()
    }

    override val bluetoothAdapter: BluetoothAdapter get() {
        return bluetoothHelper.bluetoothAdapter
    }

    override val bluetoothManager: BluetoothManager get() {
        return bluetoothHelper.bluetoothManager
    }

    /**
     * Reading this forces the lazy DataShareManager to initialise. After that, release will also
     * release it.
     */
    override val dataSharer: DataShareManager get() {
        return dataShareManager.value
    }

    override val isAdapterEnabled: Boolean get() {
        return bluetoothHelper.isAdapterEnabled
    }

    override fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> {
        return bluetoothHelper.observeAdapterEnabled(replay)
    }

    /**
     * Observable.just takes its value when it is called, so calling this creates the SDK at once
     * rather than at subscription time.
     */
    override fun observeRawSDK(): Observable<Any> {
        return Observable.just(rawSDK)
    }

    /**
     * Only an SDK that was already created is released, and DataShareManager is released only if
     * its lazy was initialised, so nothing is built just to be torn down. _sdk is not cleared, so
     * rawSDK afterwards returns the same released instance.
     */
    override fun release() {
        _sdk?.release()
        if (dataShareManager.isInitialized()) {
            dataShareManager.value.release()
        }
    }

    /*
     * ========= Builder =========
     */

    class Builder(
        override val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val rxBleClient: RxBleClient,
    ) : WKWearKit.Builder {

        /**
         * Fixed per builder type and not changed by any setter.
         */
        override val deviceType: WKDeviceType = WKDeviceType.PROTO_TB

        /**
         * Defaults to true and is passed to PbBuiltInFeatures when the SDK is created.
         */
        internal var autoSetTime: Boolean = true

        /**
         * Defaults to false, unlike autoSetTime.
         */
        internal var autoSetLanguage: Boolean = false

        /**
         * apply returns this same builder so that setters can be chained.
         */
        fun setAutoSetTime(auto: Boolean): Builder = apply {
            this.autoSetTime = auto
        }

        fun setAutoSetLanguage(auto: Boolean): Builder = apply {
            this.autoSetLanguage = auto
        }

        /**
         * Each call creates a new kit that shares this builder. No SDK is created here.
         */
        override fun build(
            dataShareManager: kotlin.Lazy<DataShareManager>,
            bluetoothHelper: BluetoothHelper,
        ): WKWearKit {
            return WKProtoTbKit(
                application = application,
                builder = this,
                dataShareManager = dataShareManager,
                bluetoothHelper = bluetoothHelper
            )
        }

    }

    /*
     * ========= Proxy =========
     */

    override val proxyKit: WKWearKit get() {
        // This kit does its own work instead of wrapping another kit, so it returns itself.
        return this
    }

    override val connector: WKConnector get() {
        // Each forwarding getter goes through rawSDK, so the first access to any of them creates
        // the SDK.
        return rawSDK.connector
    }

    override val scanner: WKScanner get() {
        // Returns whatever scanner the SDK holds, and does no caching here.
        return rawSDK.scanner
    }

    override val alarmAbility: WKAlarmAbility get() {
        return rawSDK.alarmAbility
    }

    override val batteryAbility: WKBatteryAbility get() {
        return rawSDK.batteryAbility
    }

    override val deviceAbility: WKDeviceAbility get() {
        return rawSDK.deviceAbility
    }

    override val dialAbility: WKDialAbility get() {
        return rawSDK.dialAbility
    }

    override val dialStyleAbility: WKDialStyleAbility get() {
        return rawSDK.dialStyleAbility
    }

    override val fileAbility: WKFileAbility get() {
        return rawSDK.fileAbility
    }

    override val languageAbility: WKLanguageAbility get() {
        return rawSDK.languageAbility
    }

    override val timeAbility: WKTimeAbility get() {
        return rawSDK.timeAbility
    }

    override val unitAbility: WKUnitAbility get() {
        return rawSDK.unitAbility
    }

    override val otaAbility: WKOtaAbility get() {
        return rawSDK.otaAbility
    }

    override val mediaAbility: WKMediaAbility get() {
        return rawSDK.mediaAbility
    }

    override val musicAbility: WKMusicAbility get() {
        return rawSDK.musicAbility
    }

    override val albumAbility: WKAlbumAbility get() {
        return rawSDK.albumAbility
    }

    override val eBookAbility: WKEBookAbility get() {
        return rawSDK.eBookAbility
    }

    override val weatherAbility: WKWeatherAbility get() {
        return rawSDK.weatherAbility
    }

    override val locationMapAbility: WKLocationMapAbility get() {
        return rawSDK.locationMapAbility
    }

    override val sportUIAbility: WKSportUIAbility get() {
        return rawSDK.sportUIAbility
    }

    override val notificationAbility: WKNotificationAbility get() {
        return rawSDK.notificationAbility
    }

    override val contactsAbility: WKContactsAbility get() {
        return rawSDK.contactsAbility
    }

    override val dndAbility: WKDndAbility get() {
        return rawSDK.dndAbility
    }

    override val functionAbility: WKFunctionAbility get() {
        return rawSDK.functionAbility
    }

    override val remindAbility: WKRemindAbility get() {
        return rawSDK.remindAbility
    }

    override val raiseWakeupAbility: WKRaiseWakeupAbility get() {
        return rawSDK.raiseWakeupAbility
    }

    override val womenHealthAbility: WKWomenHealthAbility get() {
        return rawSDK.womenHealthAbility
    }

    override val cameraAbility: WKCameraAbility get() {
        return rawSDK.cameraAbility
    }

    override val finderAbility: WKFinderAbility get() {
        return rawSDK.finderAbility
    }

    override val muslimAbility: WKMuslimAbility get() {
        return rawSDK.muslimAbility
    }

    override val lockAbility: WKLockAbility get() {
        return rawSDK.lockAbility
    }

    override val worldClockAbility: WKWorldClockAbility get() {
        return rawSDK.worldClockAbility
    }

    override val gameUIAbility: WKGameUIAbility get() {
        return rawSDK.gameUIAbility
    }

    override val aiAbility: WKAIAbility get() {
        return rawSDK.aiAbility
    }

    override val scheduleAbility: WKScheduleAbility get() {
        return rawSDK.scheduleAbility
    }

    override val businessCardAbility: WKBusinessCardAbility get() {
        return rawSDK.businessCardAbility
    }

    override val paymentCodeAbility: WKPaymentCodeAbility get() {
        return rawSDK.paymentCodeAbility
    }

    override val logAbility: WKLogAbility get() {
        return rawSDK.logAbility
    }

    override val speechAiAbility: WKSpeechAiAbility get() {
        return rawSDK.speechAiAbility
    }

    /**
     * b2b is forwarded the same way as the abilities.
     */
    override val b2b: B2b get() {
        return rawSDK.b2b
    }

    /*
     * ========= Data Ability =========
     */

    override val sportAbility: WKSportAbility get() {
        // The data abilities below are forwarded in the same way and also trigger SDK creation on
        // first access.
        return rawSDK.sportAbility
    }

    override val sleepAbility: WKSleepAbility get() {
        return rawSDK.sleepAbility
    }

    override val heartRateAbility: WKHeartRateAbility get() {
        return rawSDK.heartRateAbility
    }

    override val bloodOxygenAbility: WKBloodOxygenAbility get() {
        return rawSDK.bloodOxygenAbility
    }

    override val temperatureAbility: WKTemperatureAbility get() {
        return rawSDK.temperatureAbility
    }

    override val activityAbility: WKActivityAbility get() {
        return rawSDK.activityAbility
    }

    override val bloodPressureAbility: WKBloodPressureAbility get() {
        return rawSDK.bloodPressureAbility
    }

    override val pressureAbility: WKPressureAbility get() {
        // The last forwarding getter. A getter added to WKWearKit needs a matching property on
        // PbSDK to be forwarded here.
        return rawSDK.pressureAbility
    }

}
