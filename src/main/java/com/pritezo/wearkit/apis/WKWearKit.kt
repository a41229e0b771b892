package com.pritezo.wearkit.apis

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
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
import io.reactivex.rxjava3.core.Observable

/**
 * Interface of all functions.
 *
 * Here are the modules that make up the functions
 */
interface WKWearKit {

    /**
     * Factory for a kit. It supplies the device type and application that must be known before
     * `build` runs.
     */
    interface Builder {
        val deviceType: WKDeviceType
        val application: Application

        /**
         * The manager arrives as a `Lazy`, so it is only created when first read. `out` lets a
         * `Lazy` of a `DataShareManager` subtype be passed.
         */
        fun build(
            dataShareManager: Lazy<out DataShareManager>,
            bluetoothHelper: BluetoothHelper
        ): WKWearKit
    }

    /**
     * The scanner for searching [WKDevice]
     */
    val scanner: WKScanner

    /**
     * The connector for connect to [WKDevice]
     */
    val connector: WKConnector

    /**
     * The manager for sync data
     */
    val dataSharer: DataShareManager

// region Abilities

    /**
     * The ToB (To Business) capability, users do not need to care
     */
    val b2b: B2b

    /**
     * The time ability
     */
    val timeAbility: WKTimeAbility

    /**
     * The device ability
     */
    val deviceAbility: WKDeviceAbility

    /**
     * The battery ability
     */
    val batteryAbility: WKBatteryAbility

    /**
     * The media ability for music play and volume control
     */
    val mediaAbility: WKMediaAbility

    /**
     * The notification ability
     */
    val notificationAbility: WKNotificationAbility

    /**
     * The unit ability for setting unit
     */
    val unitAbility: WKUnitAbility

    /**
     * The function ability for querying device functions
     */
    val functionAbility: WKFunctionAbility

    /**
     * The language ability for setting language
     */
    val languageAbility: WKLanguageAbility

    /**
     * The ota ability for updating device
     */
    val otaAbility: WKOtaAbility

    /**
     * The sport ability
     */
    val sportAbility: WKSportAbility

    /**
     * The sleep ability
     */
    val sleepAbility: WKSleepAbility

    /**
     * The heart rate ability
     */
    val heartRateAbility: WKHeartRateAbility

    /**
     * The activity ability
     */
    val activityAbility: WKActivityAbility

    /**
     * The temperature api
     */
    val temperatureAbility: WKTemperatureAbility

    /**
     * The blood pressure api
     */
    val bloodPressureAbility: WKBloodPressureAbility

    /**
     * The blood oxygen api
     */
    val bloodOxygenAbility: WKBloodOxygenAbility

    /**
     * The stress ability
     */
    val pressureAbility: WKPressureAbility

    /**
     * The dnd ability for change Do Not Disturb setting
     */
    val dndAbility: WKDndAbility

    /**
     * The weather ability
     */
    val weatherAbility: WKWeatherAbility

    /**
     * The raise wakeup ability for change raise to light setting
     */
    val raiseWakeupAbility: WKRaiseWakeupAbility

    /**
     * The log ability for exporting log
     */
    val logAbility: WKLogAbility

    /**
     * The muslim ability for prayer time
     */
    val muslimAbility: WKMuslimAbility

    /**
     * Alias only: it always returns whatever `muslimAbility` returns, so both names give the same
     * object. Implementations should override `muslimAbility`, not this getter.
     */
    @Deprecated("Use muslimAbility instead", ReplaceWith("muslimAbility"))
    val prayerAbility: WKMuslimAbility
        get() = muslimAbility

    /**
     * The world clock ability
     */
    val worldClockAbility: WKWorldClockAbility

    /**
     * The find ability
     */
    val finderAbility: WKFinderAbility

    /**
     * The remind ability
     */
    val remindAbility: WKRemindAbility

    /**
     * The money QR Code ability
     */
    val paymentCodeAbility: WKPaymentCodeAbility

    /**
     * The camera ability
     */
    val cameraAbility: WKCameraAbility

    /**
     * The eBook ability
     */
    val eBookAbility: WKEBookAbility

    /**
     * The song ability
     */
    val musicAbility: WKMusicAbility

    /**
     * The contacts ability
     */
    val contactsAbility: WKContactsAbility

    /**
     * The dial ability for setting watch face
     */
    val dialAbility: WKDialAbility

    /**
     * The dial style ability
     */
    val dialStyleAbility: WKDialStyleAbility

    /**
     * The sport file ability for getting sport detail from device
     */
    val sportUIAbility: WKSportUIAbility

    /**
     * The gps file ability for getting location map from device
     */
    val locationMapAbility: WKLocationMapAbility

    /**
     * The ai ability
     */
    val aiAbility: WKAIAbility

    /**
     * The alarm ability
     */
    val alarmAbility: WKAlarmAbility

    /**
     * The simple schedule ability
     */
    val scheduleAbility: WKScheduleAbility

    /**
     * The lock ability
     */
    val lockAbility: WKLockAbility

    /**
     * The women health ability
     */
    val womenHealthAbility: WKWomenHealthAbility

    /**
     * The album ability
     */
    val albumAbility: WKAlbumAbility

    /**
     * The file ability
     */
    val fileAbility: WKFileAbility

    /**
     * The speech AI ability
     */
    val speechAiAbility: WKSpeechAiAbility

    /**
     * The game ui ability
     */
    val gameUIAbility: WKGameUIAbility

    /**
     * The business card ability
     */
    val businessCardAbility: WKBusinessCardAbility
// endregion

    /**
     * The proxy [WKWearKit]
     */
    val proxyKit: WKWearKit

    /**
     * The raw SDK is typed as `Any`, so subscribers must cast each emission to the concrete type
     * they expect.
     */
    fun observeRawSDK(): Observable<Any>

    /**
     * Nullable, unlike every ability above, so callers must handle a kit that holds no raw SDK.
     */
    val rawSDK: Any?

    /**
     * Observe whether the Bluetooth adapter is enabled
     */
    fun observeAdapterEnabled(replay: Boolean): Observable<Boolean>

    /**
     * Get Bluetooth adapter enabled status
     */
    val isAdapterEnabled: Boolean

    /**
     * Get the [BluetoothAdapter]
     */
    val bluetoothAdapter: BluetoothAdapter?

    /**
     * Get the [BluetoothManager]
     */
    val bluetoothManager: BluetoothManager?

    /**
     * The same `Application` type the `Builder` requires, exposed for callers that only hold the
     * built kit.
     */
    val application: Application

    /**
     * Suggested exceptions to ignore in [RxJavaPlugins.setErrorHandler]
     */
    fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>>

    /**
     * Ends this kit's lifetime. Callers should not keep using abilities obtained from it
     * afterwards.
     */
    fun release()

    /**
     * These members are process-wide rather than per kit. Every kit created after a change sees
     * the new value, and kits already built keep the value they started with.
     */
    companion object {

        /**
         * Enable synchronize Token, if true token be synchronized to the device,and read from the device . Otherwise, only the local storage will be used.
         * If only one end(mutually exclusive in some functions) needs to use tokens, it is recommended to disable the synchronization tokens. This can reduce communication times and device read and write
         * This will only work for to be created
         */
        var SYNC_DATA_TOKEN_ENABLED: Boolean = true
    }
}
