/*
 * Defines the single entry point that hands out a connector, a scanner, Android and Bluetooth
 * helpers, and many ability objects grouped by category (base, config, dial, data, special, file,
 * b2b and debug tools), plus release to end it. A nested Builder takes three required dependencies
 * through its constructor and optional settings through chained setters. build then passes the
 * whole builder to PbSdkImpl, which reads its internal fields. The companion object holds
 * compile-time company identifiers, mutable process-wide flags and a set of exception classes
 * named for RxJava plugin handling.
 */
package com.pritezo.wearkit.prototb.apis

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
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
import com.pritezo.wearkit.apis.exception.WKException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.SppIOException
import com.pritezo.wearkit.prototb.apis.model.PbBuiltInFeatures
import com.pritezo.wearkit.prototb.apis.test.PbConfigGetTest
import com.pritezo.wearkit.prototb.apis.test.PbToolTest
import com.pritezo.wearkit.prototb.internal.PbSdkImpl
import java.util.concurrent.TimeoutException

interface PbSDK {

    val application: Application

    /*base*/
    val connector: WKConnector
    val scanner: WKScanner
    /**
     * Non-null here even though Builder.setRxBleClient is optional, so the implementation must
     * supply its own client whenever none was set.
     */
    val rxBleClient: RxBleClient
    val processLifecycleObserver: ProcessLifecycleObserver
    /**
     * Also non-null despite being optional on Builder, so an implementation has to produce a
     * BluetoothHelper when setBluetoothHelper was never called.
     */
    val bluetoothHelper: BluetoothHelper

    /*base abilities*/
    val languageAbility: WKLanguageAbility
    val batteryAbility: WKBatteryAbility
    val deviceAbility: WKDeviceAbility
    val unitAbility: WKUnitAbility
    val timeAbility: WKTimeAbility
    val functionAbility: WKFunctionAbility
    val mediaAbility: WKMediaAbility
    val weatherAbility: WKWeatherAbility
    val contactsAbility: WKContactsAbility
    val alarmAbility: WKAlarmAbility
    val remindAbility: WKRemindAbility
    val worldClockAbility: WKWorldClockAbility
    val finderAbility: WKFinderAbility
    val notificationAbility: WKNotificationAbility
    val cameraAbility: WKCameraAbility
    val raiseWakeupAbility: WKRaiseWakeupAbility

    /*config abilities*/
    val dndAbility: WKDndAbility
    val womenHealthAbility: WKWomenHealthAbility

    /*dial abilities*/
    val dialStyleAbility: WKDialStyleAbility
    val dialAbility: WKDialAbility

    /*data abilities*/
    val heartRateAbility: WKHeartRateAbility
    val bloodPressureAbility: WKBloodPressureAbility
    val bloodOxygenAbility: WKBloodOxygenAbility
    val sleepAbility: WKSleepAbility
    val sportAbility: WKSportAbility
    val activityAbility: WKActivityAbility
    val temperatureAbility: WKTemperatureAbility
    val pressureAbility: WKPressureAbility

    /*special abilities*/
    val lockAbility: WKLockAbility
    val businessCardAbility: WKBusinessCardAbility
    val paymentCodeAbility: WKPaymentCodeAbility
    val aiAbility: WKAIAbility
    val muslimAbility: WKMuslimAbility
    val scheduleAbility: WKScheduleAbility
    val speechAiAbility: WKSpeechAiAbility

    /*file abilities*/
    val otaAbility: WKOtaAbility
    val fileAbility: WKFileAbility
    val musicAbility: WKMusicAbility
    val sportUIAbility: WKSportUIAbility
    val logAbility: WKLogAbility
    val locationMapAbility: WKLocationMapAbility
    val eBookAbility: WKEBookAbility
    val gameUIAbility: WKGameUIAbility
    val albumAbility: WKAlbumAbility

    /*b2b abilities*/
    val b2b: B2b

    /*debug tools abilities*/
    val toolTest: PbToolTest
    val configGetTest: PbConfigGetTest

    /**
     * This is the only teardown call on the interface; none of the properties above offers any
     * other way to dispose of what they return.
     */
    fun release()

    companion object {

        // Each company identifier is a const val, so its value is inlined into every caller at
        // compile time, and changing one means recompiling the code that uses it.
        const val COMPANY_ID_1 = 0x5753

        const val COMPANY_ID_2 = 0x5752

        const val COMPANY_ID_579X_GUI = 0x5751

        const val COMPANY_ID_W30_LVGL_BADGE = 0x5750

        const val COMPANY_ID_DEPRECATED = 0x6A6A

        const val COMPANY_ID_HIDE_6207 = 0x1234

        /**
         * True to allow connection without authentication.
         */
        @JvmStatic
        var CONNECT_SKIP_AUTH = false

        // Defaults to true. Like the other @JvmStatic vars here, it is one shared value for the
        // whole process, visible from Java as a static getter and setter.
        @JvmStatic
        var BLE_CONNECTION: Boolean = true

        /**
         * Battery level used as the threshold for allowing firmware upgrade.
         */
        @JvmStatic
        var ALLOW_OTA_BATTERY = 10

        /**
         * True to allow scan all ble device.
         */
        @JvmStatic
        var COMPANY_ID_ALL: Boolean = false

        /**
         * True to enable productionTest.
         */
        @JvmStatic
        var PRODUCTION_TEST: Boolean = false

        // Builds a new set of five classes on every call. Membership is by exact class, so a
        // thrown TimeoutException matches through its javaClass, but a subclass of it only matches
        // if the caller tests with isInstance rather than the set's contains.
        fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
            return setOf(
                BleException::class.java,
                WKException::class.java,
                TimeoutException::class.java,
                InterruptedException::class.java,
                SppIOException::class.java
            )
        }
    }

    /**
     * The required arguments are fixed at construction and every setter returns this, so calls
     * chain, for example Builder(app, observer, lazyManager).setTestStrictMode(true).build(). The
     * fields are internal so that PbSdkImpl, in the same module, can read them directly.
     */
    class Builder(
        internal val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val dataShareManager: Lazy<DataShareManager>
    ) {
        // set value
        internal var builtInFeatures: PbBuiltInFeatures? = null
        /**
         * Stays null unless setRxBleClient is called; what happens on null is left to PbSdkImpl.
         */
        internal var rxBleClient: RxBleClient? = null
        /**
         * Off by default; only setTestStrictMode changes it.
         */
        internal var testStrictMode = false
        /**
         * The setter takes String?, so passing null clears a regex that was set earlier.
         */
        internal var testDeviceNameRegex: String? = null
        internal var bluetoothHelper: BluetoothHelper? = null

        /**
         * Replaces any feature set given before, so the last call wins.
         */
        fun setBuiltInFeatures(features: PbBuiltInFeatures): Builder {
            this.builtInFeatures = features
            return this
        }

        fun setRxBleClient(rxBleClient: RxBleClient): Builder {
            this.rxBleClient = rxBleClient
            return this
        }

        fun setTestStrictMode(testStrictMode: Boolean): Builder {
            this.testStrictMode = testStrictMode
            return this
        }

        fun setTestDeviceNameRegex(testDeviceNameRegex: String?): Builder {
            this.testDeviceNameRegex = testDeviceNameRegex
            return this
        }

        /**
         * Like the other setters, calling it again overwrites the earlier helper instead of adding
         * to it.
         */
        fun setBluetoothHelper(helper: BluetoothHelper): Builder {
            this.bluetoothHelper = helper
            return this
        }

        /**
         * Every call makes a new PbSdkImpl from this same builder, and nothing here caches or
         * blocks a second instance. Settings changed after one build only reach the
         * implementations built later.
         */
        fun build(): PbSDK {
            return PbSdkImpl(this)
        }
    }
}
