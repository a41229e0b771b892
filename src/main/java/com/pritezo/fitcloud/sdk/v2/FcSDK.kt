package com.pritezo.fitcloud.sdk.v2

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.apis.ability.base.FcBatteryAbility
import com.pritezo.fitcloud.sdk.apis.ability.base.FcContactsAbility
import com.pritezo.fitcloud.sdk.apis.ability.base.FcDeviceAbility
import com.pritezo.fitcloud.sdk.apis.ability.base.FcNotificationAbility
import com.pritezo.fitcloud.sdk.apis.ability.base.FcRemindAbility
import com.pritezo.fitcloud.sdk.apis.ability.config.FcFunctionAbility
import com.pritezo.fitcloud.sdk.apis.ability.data.FcSportAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcAlbumAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcEBookAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcFileAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcLocationMapAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcMusicAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcSportUIAbility
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcEarphoneAbility
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcSpeechAigcAbility
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcWomenHealthAbility
import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.DefaultFcSDK
import com.pritezo.fitcloud.sdk.scanner.FcScanner
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver

/**
 * The watch SDK: one connector to one watch, the scanner, and the abilities that work over the
 * connector. Made with [Builder].
 */
interface FcSDK {

    val application: Application
    val rxBleClient: RxBleClient
    val processLifecycleObserver: ProcessLifecycleObserver
    val bluetoothHelper: BluetoothHelper
    val connector: FcConnector
    val scanner: FcScanner
    val deviceAbility: FcDeviceAbility
    val batteryAbility: FcBatteryAbility
    val remindAbility: FcRemindAbility
    val contactsAbility: FcContactsAbility
    val notificationAbility: FcNotificationAbility
    val sportAbility: FcSportAbility
    val earphoneAbility: FcEarphoneAbility
    val speechAigcAbility: FcSpeechAigcAbility
    val womenHealthAbility: FcWomenHealthAbility
    val functionAbility: FcFunctionAbility
    val speechAiAbility: FcSpeechAiAbility
    val musicAbility: FcMusicAbility
    val eBookAbility: FcEBookAbility
    val albumAbility: FcAlbumAbility
    val sportUIAbility: FcSportUIAbility
    val fileAbility: FcFileAbility
    val locationMapAbility: FcLocationMapAbility

    fun release()

    /** The service and characteristics of the watch, each replacing the built-in one when set. */
    class UuidConfig(val service: String?, val write: String?, val notify: String?)

    class Builder(
        val application: Application,
        val processLifecycleObserver: ProcessLifecycleObserver,
    ) {
        var rxBleClient: RxBleClient? = null
            private set
        var bluetoothHelper: BluetoothHelper? = null
            private set
        var builtInFeatures: FcBuiltInFeatures? = null
            private set
        var testStrictMode: Boolean = false
            private set
        var testDeviceNameRegex: String? = null
            private set

        fun setRxBleClient(client: RxBleClient?) = apply { rxBleClient = client }

        fun setBluetoothHelper(helper: BluetoothHelper?) = apply { bluetoothHelper = helper }

        fun setBuiltInFeatures(features: FcBuiltInFeatures?) = apply { builtInFeatures = features }

        fun setTestStrictMode(strict: Boolean) = apply { testStrictMode = strict }

        fun setTestDeviceNameRegex(regex: String?) = apply { testDeviceNameRegex = regex }

        fun build(): FcSDK = DefaultFcSDK(this)
    }

    companion object {
        /** Skips the login or bind exchange (production tests). */
        var CONNECT_SKIP_AUTH = false

        /** Custom dials are made with the newer dial API. */
        var DIAL_API_COMPAT_MIGRATE = false

        /** ECG production test: only a mock auth and the configuration run on connect. */
        var ECG_PRODUCTION_TEST = false

        /** Upgrade production test: only auth and the configuration run on connect. */
        var UPGRADE_PRODUCTION_TEST = false

        /** Overrides the watch's service and characteristic UUIDs when set. */
        var UUID_CONFIG: UuidConfig? = null

        /** Storage shared with the device kit: its preferences file and time base. */
        var WEARKIT_COMPAT = false
    }
}
