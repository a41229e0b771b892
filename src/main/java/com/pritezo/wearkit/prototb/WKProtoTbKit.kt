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
 * Every ability getter forwards to one PbSDK, built on first use of rawSDK. Bluetooth and
 * data-sharing calls go to the injected helpers and do not build it.
 */
class WKProtoTbKit private constructor(
    override val application: Application,
    private val builder: Builder,
    private val dataShareManager: kotlin.Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper
) : WKWearKit {

    /**
     * Volatile is required by the double-checked locking in rawSDK: a thread that skips the lock
     * must still see a fully published instance.
     */
    @Volatile
    private var _sdk: PbSDK? = null

    override val rawSDK: PbSDK
        get() {
            if (_sdk == null) {
                // The second null check inside the lock stops two racing threads from each
                // building a PbSDK.
                synchronized(this) {
                    if (_sdk == null) {
                        _sdk = createSdk()
                    }
                }
            }
            // Non-null here: the block above assigns it, and nothing in this class sets it back to
            // null, not even release().
            return _sdk!!
        }

    /**
     * Builder flags are read here, at the first rawSDK access, not at build(), so setter calls
     * made on the builder in between still take effect.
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
     * Called on the PbSDK type, so no SDK instance is built.
     */
    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
        return PbSDK.rxJavaPluginsIgnoreExceptions()
    }

    override fun getBluetoothAdapter(): BluetoothAdapter {
        return bluetoothHelper.bluetoothAdapter
    }

    override fun getBluetoothManager(): BluetoothManager {
        return bluetoothHelper.bluetoothManager
    }

    /**
     * Reading value initializes the lazy DataShareManager if nothing has yet.
     */
    override fun getDataSharer(): DataShareManager {
        return dataShareManager.value
    }

    override fun isAdapterEnabled(): Boolean {
        return bluetoothHelper.isAdapterEnabled
    }

    override fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> {
        return bluetoothHelper.observeAdapterEnabled(replay)
    }

    /**
     * Observable.just takes its value eagerly, so the SDK is built when this method is called, not
     * on subscription.
     */
    override fun observeRawSDK(): Observable<Any> {
        return Observable.just(rawSDK)
    }

    /**
     * Only what exists is released: an unbuilt SDK is not created, and an uninitialized
     * DataShareManager is not forced into existence just to release it. _sdk is kept, so rawSDK
     * afterwards returns the released instance.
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

        override val deviceType: WKDeviceType = WKDeviceType.PROTO_TB

        /**
         * Default true, while autoSetLanguage defaults to false. Both are read only when the SDK
         * is first built.
         */
        internal var autoSetTime: Boolean = true

        internal var autoSetLanguage: Boolean = false

        fun setAutoSetTime(auto: Boolean): Builder = apply {
            this.autoSetTime = auto
        }

        fun setAutoSetLanguage(auto: Boolean): Builder = apply {
            this.autoSetLanguage = auto
        }

        /**
         * The kit keeps this builder itself, not a copy of its flags, which is what lets later
         * setter calls reach createSdk.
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

    override fun getProxyKit(): WKWearKit {
        // Returns itself; there is no separate proxy kit.
        return this
    }

    /**
     * Every getter from here on builds the SDK on first call, so the first one pays the creation
     * cost on the calling thread.
     */
    override fun getConnector(): WKConnector {
        return rawSDK.connector
    }

    override fun getScanner(): WKScanner {
        return rawSDK.scanner
    }

    override fun getAlarmAbility(): WKAlarmAbility {
        return rawSDK.alarmAbility
    }

    override fun getBatteryAbility(): WKBatteryAbility {
        return rawSDK.batteryAbility
    }

    override fun getDeviceAbility(): WKDeviceAbility {
        return rawSDK.deviceAbility
    }

    override fun getDialAbility(): WKDialAbility {
        return rawSDK.dialAbility
    }

    override fun getDialStyleAbility(): WKDialStyleAbility {
        return rawSDK.dialStyleAbility
    }

    override fun getFileAbility(): WKFileAbility {
        return rawSDK.fileAbility
    }

    override fun getLanguageAbility(): WKLanguageAbility {
        return rawSDK.languageAbility
    }

    override fun getTimeAbility(): WKTimeAbility {
        return rawSDK.timeAbility
    }

    override fun getUnitAbility(): WKUnitAbility {
        return rawSDK.unitAbility
    }

    /**
     * Nullable: a null from the SDK is passed straight to the caller, as for the businessCard,
     * paymentCode, b2b and pressure abilities.
     */
    override fun getOtaAbility(): WKOtaAbility? {
        return rawSDK.otaAbility
    }

    override fun getMediaAbility(): WKMediaAbility {
        return rawSDK.mediaAbility
    }

    override fun getMusicAbility(): WKMusicAbility {
        return rawSDK.musicAbility
    }

    override fun getAlbumAbility(): WKAlbumAbility {
        return rawSDK.albumAbility
    }

    override fun getEBookAbility(): WKEBookAbility {
        return rawSDK.eBookAbility
    }

    override fun getWeatherAbility(): WKWeatherAbility {
        return rawSDK.weatherAbility
    }

    override fun getLocationMapAbility(): WKLocationMapAbility {
        return rawSDK.locationMapAbility
    }

    override fun getSportUIAbility(): WKSportUIAbility {
        return rawSDK.sportUIAbility
    }

    override fun getNotificationAbility(): WKNotificationAbility {
        return rawSDK.notificationAbility
    }

    override fun getContactsAbility(): WKContactsAbility {
        return rawSDK.contactsAbility
    }

    override fun getDndAbility(): WKDndAbility {
        return rawSDK.dndAbility
    }

    override fun getFunctionAbility(): WKFunctionAbility {
        return rawSDK.functionAbility
    }

    override fun getRemindAbility(): WKRemindAbility {
        return rawSDK.remindAbility
    }

    override fun getRaiseWakeupAbility(): WKRaiseWakeupAbility {
        return rawSDK.raiseWakeupAbility
    }

    override fun getWomenHealthAbility(): WKWomenHealthAbility {
        return rawSDK.womenHealthAbility
    }

    override fun getCameraAbility(): WKCameraAbility {
        return rawSDK.cameraAbility
    }

    override fun getFinderAbility(): WKFinderAbility {
        return rawSDK.finderAbility
    }

    override fun getMuslimAbility(): WKMuslimAbility {
        return rawSDK.muslimAbility
    }

    override fun getLockAbility(): WKLockAbility {
        return rawSDK.lockAbility
    }

    override fun getWorldClockAbility(): WKWorldClockAbility {
        return rawSDK.worldClockAbility
    }

    override fun getGameUIAbility(): WKGameUIAbility {
        return rawSDK.gameUIAbility
    }

    override fun getAiAbility(): WKAIAbility {
        return rawSDK.aiAbility
    }

    override fun getScheduleAbility(): WKScheduleAbility {
        return rawSDK.scheduleAbility
    }

    override fun getBusinessCardAbility(): WKBusinessCardAbility? {
        return rawSDK.businessCardAbility
    }

    override fun getPaymentCodeAbility(): WKPaymentCodeAbility? {
        return rawSDK.paymentCodeAbility
    }

    override fun getLogAbility(): WKLogAbility {
        return rawSDK.logAbility
    }

    override fun getSpeechAiAbility(): WKSpeechAiAbility {
        return rawSDK.speechAiAbility
    }

    override fun getB2b(): B2b? {
        return rawSDK.b2b
    }

    /*
     * ========= Data Ability =========
     */

    override fun getSportAbility(): WKSportAbility {
        // Data abilities also build the SDK on first call.
        return rawSDK.sportAbility
    }

    override fun getSleepAbility(): WKSleepAbility {
        return rawSDK.sleepAbility
    }

    override fun getHeartRateAbility(): WKHeartRateAbility {
        return rawSDK.heartRateAbility
    }

    override fun getBloodOxygenAbility(): WKBloodOxygenAbility {
        return rawSDK.bloodOxygenAbility
    }

    override fun getTemperatureAbility(): WKTemperatureAbility {
        return rawSDK.temperatureAbility
    }

    override fun getActivityAbility(): WKActivityAbility {
        return rawSDK.activityAbility
    }

    override fun getBloodPressureAbility(): WKBloodPressureAbility {
        return rawSDK.bloodPressureAbility
    }

    override fun getPressureAbility(): WKPressureAbility? {
        return rawSDK.pressureAbility
    }

}
