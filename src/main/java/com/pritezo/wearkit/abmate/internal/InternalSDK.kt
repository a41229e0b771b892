/*
 * Implements the SDK by building its parts on demand from the Builder it was given. The Bluetooth
 * client is created at construction, while the helper, scanner, connector and every ability are
 * lazy properties created on first read. Most abilities wrap the one shared connector, and the OTA
 * and log abilities also share a single file ability, so reading any of them first creates what it
 * depends on. Private fields record which parts this instance actually created, and release() uses
 * them to tear down only those, without creating anything unused.
 */
package com.pritezo.wearkit.abmate.internal

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.abmate.internal.ability.base.InternalCameraAbility
import com.pritezo.wearkit.abmate.internal.ability.base.InternalDeviceAbility
import com.pritezo.wearkit.abmate.internal.ability.base.InternalFinderAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalFileAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalLogAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalOtaAbility
import com.pritezo.wearkit.abmate.internal.ability.speech.InternalSpeechAiAbility
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.internal.BluetoothHelperImpl
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

internal class InternalSDK(builder: AbMateSDK.Builder) : AbMateSDK {

    init {
        Timber.i("AbMateSDK_v%s", "3.0.2.8-SNAPSHOT")
    }

    override val application: Application = builder.application
    override val rxBleClient: RxBleClient = builder.rxBleClient ?: RxBleClient.create(application)
    override val processLifecycleObserver: ProcessLifecycleObserver =
        builder.processLifecycleObserver

    /**
     * Set only when the lazy helper below had to create its own BluetoothHelperImpl. This way
     * release() frees that helper and never one supplied through the Builder.
     */
    private var selfBluetoothHelper: BluetoothHelper? = null
    override val bluetoothHelper: BluetoothHelper by lazy {
        builder.bluetoothHelper ?: BluetoothHelperImpl(
            application,
            "AbMate#"
        ).also { selfBluetoothHelper = it }
    }
    /**
     * Reading this forces the connector to be created if it does not exist yet.
     */
    override val abMateManager: ABMateManager
        get() = _connector.abMateManager

    override val scanner: WKScanner by lazy(LazyThreadSafetyMode.NONE) {
        InternalScanner(rxBleClient, processLifecycleObserver, bluetoothHelper)
    }

    /**
     * Stays null until _connector is first read. release() checks it, so an SDK whose connector
     * was never used does not create one just to release it.
     */
    private var lazyConnector: InternalConnector? = null
    private val _connector: InternalConnector by lazy {
        InternalConnector(
            application,
            rxBleClient,
            processLifecycleObserver,
            bluetoothHelper,
            builder.builtInFeatures,
            builder.testStrictMode,
            builder.testDeviceNameRegex,
        ).also {
            lazyConnector = it
        }
    }
    override val connector: WKConnector
        get() = _connector
    override val deviceAbility: WKDeviceAbility by lazy {
        InternalDeviceAbility(_connector)
    }
    override val finderAbility: WKFinderAbility by lazy(LazyThreadSafetyMode.NONE) {
        InternalFinderAbility(_connector)
    }
    override val cameraAbility: WKCameraAbility by lazy {
        InternalCameraAbility(_connector)
    }
    /**
     * Typed as InternalFileAbility rather than the interface so the OTA and log abilities below
     * can be handed this same concrete instance.
     */
    override val fileAbility: InternalFileAbility by lazy {
        InternalFileAbility(_connector)
    }
    override val otaAbility: WKOtaAbility by lazy(LazyThreadSafetyMode.NONE) {
        InternalOtaAbility(_connector, fileAbility)
    }
    override val logAbility: WKLogAbility by lazy(LazyThreadSafetyMode.NONE) {
        InternalLogAbility(fileAbility)
    }

    /**
     * Kept as a Lazy object instead of a delegate so release() can call isInitialized() and skip
     * an ability that was never created.
     */
    private val speechAiAbilityLazy = lazy { InternalSpeechAiAbility(_connector) }
    override val speechAiAbility: WKSpeechAiAbility
        get() = speechAiAbilityLazy.value

    /**
     * Releases the speech ability first, then a self-created Bluetooth helper, then the connector,
     * each only if it exists. A caller-supplied helper and the RxBleClient are not released here.
     */
    override fun release() {
        if (speechAiAbilityLazy.isInitialized()) {
            speechAiAbilityLazy.value.release()
        }
        selfBluetoothHelper?.release()
        lazyConnector?.release()
    }

    @Deprecated("Use deviceAbility.observeThirdPartyData() instead")
    override fun receiveStarBurstData(): Observable<ByteArray> {
        // Incoming data is read from the connector's repository, while the matching send method
        // goes through the connector itself.
        return _connector.abMateRepository.receiveStarBurstData()
    }

    @Deprecated("Use deviceAbility.sendThirdPartyData() instead")
    override fun sendStarBurstData(data: ByteArray): Completable {
        return _connector.sendStarBurstData(data)
    }

    override fun receiveArtilleryPayData(): Observable<ByteArray> {
        return _connector.abMateRepository.receiveArtilleryPayData()
    }

    override fun sendArtilleryPayData(data: ByteArray): Completable {
        return _connector.sendArtilleryPayData(data)
    }
}
