/*
 * Defines the public entry point for AB Mate devices. It holds process-wide static switches and
 * company ids, an interface exposing the Bluetooth client, scanner, connector and per-feature
 * abilities, and a Builder that hands itself to InternalSDK. A caller configures the Builder,
 * calls build(), reads the scanner, connector and abilities from the returned object, and calls
 * release() when done. Any option the Builder leaves null is filled in by InternalSDK with its own
 * default.
 */
package com.pritezo.wearkit.abmate.apis

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.apis.model.AbMateBuiltInFeatures
import com.pritezo.wearkit.abmate.internal.InternalSDK
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.SppIOException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeoutException

/**
 * WearKit SDK for AB Mate devices.
 */
interface AbMateSDK {

    companion object {
        @JvmStatic
        var CONNECT_SKIP_AUTH: Boolean = false

        /**
         * Production test
         */
        @JvmStatic
        var PRODUCTION_TEST: Boolean = false

        @JvmStatic
        var BLE_CONNECTION: Boolean = true

        @JvmStatic
        var ALLOW_OTA_BATTERY: Int = 10

        /**
         * InternalScannerFilter accepts a device only when its company id equals one of these six
         * values.
         */
        const val COMPANY_ID_ZG = 18266
        const val COMPANY_ID_ZE = 17754
        const val COMPANY_ID_ZS = 21338
        const val COMPANY_ID_ZM = 19802
        const val COMPANY_ID_ZH = 18522
        const val COMPANY_ID_JW = 19031

        /**
         * Return exception types whitelist for [RxJavaPlugins#setErrorHandler]
         */
        fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
            // Builds a new set on every call. It lists five exception classes that a caller's
            // RxJava error handler can choose to ignore.
            return setOf(
                BleException::class.java,
                WKException::class.java,
                TimeoutException::class.java,
                InterruptedException::class.java,
                SppIOException::class.java,
            )
        }
    }

    val application: Application
    val rxBleClient: RxBleClient
    val processLifecycleObserver: ProcessLifecycleObserver
    val bluetoothHelper: BluetoothHelper
    val abMateManager: ABMateManager
    val scanner: WKScanner
    val connector: WKConnector
    val deviceAbility: WKDeviceAbility
    val finderAbility: WKFinderAbility
    val otaAbility: WKOtaAbility
    val cameraAbility: WKCameraAbility
    val logAbility: WKLogAbility
    val fileAbility: WKFileAbility
    val speechAiAbility: WKSpeechAiAbility

    fun release()

    @Deprecated("Use deviceAbility.observeThirdPartyData() instead")
    fun receiveStarBurstData(): Observable<ByteArray>

    @Deprecated("Use deviceAbility.sendThirdPartyData() instead")
    fun sendStarBurstData(data: ByteArray): Completable

    fun receiveArtilleryPayData(): Observable<ByteArray>

    fun sendArtilleryPayData(data: ByteArray): Completable

    /**
     * The three constructor arguments are required and every other setting is optional. Each
     * setter returns this same Builder, so calls can be chained.
     */
    class Builder(
        internal val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val dataShareManager: Lazy<DataShareManager>,
    ) {
        /**
         * If rxBleClient is left null, InternalSDK creates a client from the application. If
         * bluetoothHelper is left null, InternalSDK creates its own helper and frees it in
         * release().
         */
        internal var rxBleClient: RxBleClient? = null
        internal var bluetoothHelper: BluetoothHelper? = null
        /**
         * These three values are passed unchanged to InternalConnector when the connector is first
         * created.
         */
        internal var builtInFeatures: AbMateBuiltInFeatures? = null
        internal var testStrictMode = false
        internal var testDeviceNameRegex: String? = null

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

        fun setBuiltInFeatures(features: AbMateBuiltInFeatures): Builder {
            this.builtInFeatures = features
            return this
        }

        fun setBluetoothHelper(helper: BluetoothHelper): Builder {
            bluetoothHelper = helper
            return this
        }

        /**
         * Returns a new InternalSDK on each call. That object reads the helper and connector
         * options lazily from this Builder. So changing the Builder after build(), but before
         * those members are first used, still affects them.
         */
        fun build(): AbMateSDK {
            return InternalSDK(this)
        }
    }
}
