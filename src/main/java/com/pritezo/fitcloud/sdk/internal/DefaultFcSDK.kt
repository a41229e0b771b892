/*
 * Builds the SDK's object graph from a builder and creates each heavy piece only when it is first
 * asked for. The Bluetooth helper, the connector and the shared file store each sit in a Kotlin
 * lazy, and the connector lazy pulls in the helper lazy. Touching any ability getter therefore
 * creates the connector and, if needed, the helper. Simple abilities are read straight off the
 * connector on every access, while file-based abilities are built once around the connector and
 * the one shared file store. release tears down only what was actually created.
 */
package com.pritezo.fitcloud.sdk.internal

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
import com.pritezo.fitcloud.sdk.internal.ability.file.AlbumFileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.EBookFileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.FileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.MusicFileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.OfflineMapAbilityImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.RecordFileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.SportUIAbility
import com.pritezo.fitcloud.sdk.scanner.FcScanner
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import timber.log.Timber

/**
 * 默认SDK接口实现
 */
internal class DefaultFcSDK(builder: FcSDK.Builder) : FcSDK {

    init {
        Timber.i("FcSDK_v3.0.2.8-SNAPSHOT")
    }

    override val application: Application = builder.application
    /**
     * A client supplied by the builder is used as is; otherwise a new one is made from the
     * application.
     */
    override val rxBleClient: RxBleClient = builder.rxBleClient ?: RxBleClient.create(application)
    override val processLifecycleObserver: ProcessLifecycleObserver = builder.processLifecycleObserver

    /**
     * Set only when the helper is created here, so release never releases a helper that the
     * builder supplied.
     */
    private var bluetoothHelperRef: BluetoothHelper? = null
    private val bluetoothHelperLazy = lazy {
        // When the builder supplies a helper, the also block is skipped and bluetoothHelperRef
        // stays null.
        builder.bluetoothHelper ?: BluetoothHelper.newInstance(application, "Fc#").also {
            bluetoothHelperRef = it
        }
    }
    override val bluetoothHelper: BluetoothHelper by bluetoothHelperLazy

    /**
     * Stays null until connectorLazy runs, so release can skip a connector that was never built
     * instead of forcing its creation.
     */
    private var connectorImpl: FcConnectorImpl? = null
    private val connectorLazy = lazy {
        FcConnectorImpl(
            application,
            rxBleClient,
            processLifecycleObserver,
            bluetoothHelperLazy.value,
            builder.builtInFeatures,
            builder.testStrictMode,
            builder.testDeviceNameRegex
        ).also {
            connectorImpl = it
        }
    }
    /**
     * Every ability getter goes through this, so the first ability access builds the connector
     * with the builder's features and test settings.
     */
    private inline fun requireConnector() = connectorLazy.value

    override val connector: FcConnector
        get() = requireConnector()

    /**
     * Uses LazyThreadSafetyMode.NONE, so unlike the other lazies here, which use Kotlin's default
     * synchronized mode, its creation takes no lock.
     */
    override val scanner: FcScanner by lazy(LazyThreadSafetyMode.NONE) {
        DefaultFcScanner(rxBleClient, processLifecycleObserver, bluetoothHelperLazy.value)
    }

    /**
     * These getters read the connector's field on each call rather than caching it, so they return
     * whatever the connector holds at that moment.
     */
    override val deviceAbility: FcDeviceAbility
        get() = requireConnector().commandAbility

    override val batteryAbility: FcBatteryAbility
        get() = requireConnector().connectionAbility

    override val remindAbility: FcRemindAbility
        get() = requireConnector().sessionAbility

    override val contactsAbility: FcContactsAbility
        get() = requireConnector().deviceAbility

    override val notificationAbility: FcNotificationAbility
        get() = requireConnector().pairingAbility

    override val sportAbility: FcSportAbility
        get() = requireConnector().dataAbility

    override val earphoneAbility: FcEarphoneAbility
        get() = requireConnector().specAbilityA

    override val speechAigcAbility: FcSpeechAigcAbility
        get() = requireConnector().specAbility

    override val womenHealthAbility: FcWomenHealthAbility
        get() = requireConnector().specAbilityC

    override val functionAbility: FcFunctionAbility
        get() = requireConnector().configAbility

    override val speechAiAbility: FcSpeechAiAbility
        get() = requireConnector().speechAbility

    // 实现FileAbility延迟初始化
    private val fileStoreLazy = lazy {
        // The music, e-book, album, record-file and offline-map abilities all receive this one
        // instance, so they share the same file store; the sport UI ability does not use it.
        FileAbility.create(requireConnector())
    }

    override val musicAbility: FcMusicAbility by lazy {
        MusicFileAbility(requireConnector(), fileStoreLazy.value)
    }

    override val eBookAbility: FcEBookAbility by lazy {
        EBookFileAbility(requireConnector(), fileStoreLazy.value)
    }

    override val albumAbility: FcAlbumAbility by lazy {
        AlbumFileAbility(requireConnector(), fileStoreLazy.value)
    }

    override val sportUIAbility: FcSportUIAbility by lazy {
        SportUIAbility(requireConnector())
    }

    override val fileAbility: FcFileAbility by lazy {
        RecordFileAbility(requireConnector(), fileStoreLazy.value)
    }

    override val locationMapAbility: FcLocationMapAbility by lazy {
        OfflineMapAbilityImpl(requireConnector(), fileStoreLazy.value)
    }

    /**
     * Releases in the order helper, connector, file store; no lazy is reset, so a getter called
     * after release returns the instances created before it.
     */
    override fun release() {
        bluetoothHelperRef?.release()
        connectorImpl?.releaseAll()
        // Checking isInitialized avoids building the connector and the file store just to release
        // them.
        if (fileStoreLazy.isInitialized()) {
            fileStoreLazy.value.release()
        }
    }
}
