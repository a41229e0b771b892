package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDNDConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcDrinkWaterConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtensionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtraFirmwareInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHRVConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHandWashingReminderConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHealthMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHeartRateAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcMoodConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcPageConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcProtectionReminderConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcScreenVibrateConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcSedentaryConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcTurnWristLightingConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcWomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Most configs follow one pattern: a property for the current value, a set method returning
 * Completable, and an observer returning Observable. The exceptions are: DND is read through
 * getDNDConfig(). moodConfig and getHRVConfig() return Single and have no observer. Isolate
 * monitor configs are keyed by FcIsolateMonitorConfig.Type. passwordLength, customDialFeatures,
 * customDialRotate, weatherTypeConfig and extraFirmwareInfo are read-only. heartRateAlarmTypes is
 * the only nullable value, so callers must handle null.
 */
interface FcConfigFeature {

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Device information
     */
    val deviceInfo: FcDeviceInfo

    /**
     * Observe [deviceInfo] changed
     */
    fun observerDeviceInfo(): Observable<FcDeviceInfo>

    /**
     * Refresh all configs
     */
    fun refresh()

    /**
     * Observe any config changed
     */
    fun observerAnyChanged(): Observable<Byte>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Device function config
     */
    @Deprecated(
        message = "Use fcSDK.functionAbility.getConfig()"
    )
    /**
     * These three deprecated function config members are still abstract, so every implementation
     * must keep providing them. Because no DeprecationLevel is given, callers get a compiler
     * warning, not an error.
     */
    val functionConfig: FcFunctionConfig

    /**
     * Set device function config
     */
    @Deprecated(
        message = "Use fcSDK.functionAbility.setConfig()"
    )
    fun setFunctionConfig(config: FcFunctionConfig): Completable

    /**
     * Observe [functionConfig] changed
     */
    @Deprecated(
        message = "Use fcSDK.functionAbility.observeConfig()"
    )
    fun observerFunctionConfig(): Observable<FcFunctionConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Page config
     */
    val pageConfig: FcPageConfig

    /**
     * @see [pageConfig]
     */
    fun setPageConfig(config: FcPageConfig): Completable

    /**
     * @see [pageConfig]
     */
    fun observerPageConfig(): Observable<FcPageConfig>


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Notification config
     */
    val notificationConfig: FcNotificationConfig

    /**
     * Set new notification config
     * @param preserveRawBytes Whether the raw bytes of the config are kept.
     */
    fun setNotificationConfig(config: FcNotificationConfig, preserveRawBytes: Boolean): Completable

    /**
     * Set new notification config
     */
    fun setNotificationConfig(config: FcNotificationConfig): Completable

    /**
     * Observe [notificationConfig] changed
     */
    fun observerNotificationConfig(): Observable<FcNotificationConfig>

    /**
     * Request new notification config
     */
    fun requestNotificationConfig(): Single<FcNotificationConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * DND config
     */
    fun getDNDConfig(): FcDNDConfig

    /**
     * Set DND config
     */
    fun setDNDConfig(config: FcDNDConfig): Completable

    /**
     * Observe [getDNDConfig] changed
     */
    fun observerDNDConfig(): Observable<FcDNDConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * TurnWristLighting config
     */
    val turnWristLightingConfig: FcTurnWristLightingConfig

    /**
     * Set turnWristLighting config
     */
    fun setTurnWristLightingConfig(config: FcTurnWristLightingConfig): Completable

    /**
     * Observe [turnWristLightingConfig] changed
     */
    fun observerTurnWristLightingConfig(): Observable<FcTurnWristLightingConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sedentary config
     */
    val sedentaryConfig: FcSedentaryConfig

    /**
     * Set sedentary config
     */
    fun setSedentaryConfig(config: FcSedentaryConfig): Completable

    /**
     * Observe [sedentaryConfig] changed
     */
    fun observerSedentaryConfig(): Observable<FcSedentaryConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * DrinkWater
     */
    val drinkWaterConfig: FcDrinkWaterConfig

    /**
     * Set drinkWater config
     */
    fun setDrinkWaterConfig(config: FcDrinkWaterConfig): Completable

    /**
     * Observe [drinkWaterConfig] changed
     */
    fun observerDrinkWaterConfig(): Observable<FcDrinkWaterConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see FcScreenVibrateConfig
     */
    val screenVibrateConfig: FcScreenVibrateConfig

    /**
     * Set screenVibrate config
     */
    fun setScreenVibrateConfig(config: FcScreenVibrateConfig): Completable

    /**
     * Observe [screenVibrateConfig] changed
     */
    fun observerScreenVibrateConfig(): Observable<FcScreenVibrateConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see FcBloodPressureConfig
     */
    val bloodPressureConfig: FcBloodPressureConfig

    /**
     * Set blood pressure config
     */
    fun setBloodPressureConfig(config: FcBloodPressureConfig): Completable

    /**
     * Observe [bloodPressureConfig] changed
     */
    fun observerBloodPressureConfig(): Observable<FcBloodPressureConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see FcBloodPressureAlarmConfig
     */
    val bloodPressureAlarmConfig: FcBloodPressureAlarmConfig

    /**
     * Set bloodPressureAlarmConfig config
     */
    fun setBloodPressureAlarmConfig(config: FcBloodPressureAlarmConfig): Completable

    /**
     * Observe [bloodPressureAlarmConfig] changed
     */
    fun observerBloodPressureAlarmConfig(): Observable<FcBloodPressureAlarmConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Password length.
     */
    val passwordLength: Int

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Observe [healthMonitorConfig] changed
     */
    fun observerHealthMonitorConfig(): Observable<FcHealthMonitorConfig>

    /**
     * Health monitor config
     */
    val healthMonitorConfig: FcHealthMonitorConfig

    /**
     * Set health monitor config
     */
    fun setHealthMonitorConfig(config: FcHealthMonitorConfig): Completable

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Request mood config
     */
    val moodConfig: Single<FcMoodConfig>

    /**
     * Set mood config
     */
    fun setMoodConfig(config: FcMoodConfig): Completable

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * ProtectionReminderConfig
     */
    val protectionReminderConfig: FcProtectionReminderConfig

    /**
     * Set protectionReminder config
     */
    fun setProtectionReminderConfig(config: FcProtectionReminderConfig): Completable

    /**
     * Observe [protectionReminderConfig] changed
     */
    fun observerProtectionReminderConfig(): Observable<FcProtectionReminderConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * HRVConfig
     */
    fun getHRVConfig(): Single<FcHRVConfig>

    /**
     * Set hrv config
     */
    fun setHRVConfig(config: FcHRVConfig): Completable

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * HandWashingReminderConfig
     */
    val handWashingReminderConfig: FcHandWashingReminderConfig

    /**
     * Set handWashingReminder config
     */
    fun setHandWashingReminderConfig(config: FcHandWashingReminderConfig): Completable

    /**
     * Observe [handWashingReminderConfig] changed
     */
    fun observerHandWashingReminderConfig(): Observable<FcHandWashingReminderConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Extension config
     */
    val extensionConfig: FcExtensionConfig

    /**
     * Set extension config
     */
    fun setExtensionConfig(config: FcExtensionConfig): Completable

    /**
     * Observe [extensionConfig] changed
     */
    fun observerExtensionConfig(): Observable<FcExtensionConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Women's health config
     */
    val womenHealthConfig: FcWomenHealthConfig

    /**
     * Set women's health config
     */
    fun setWomenHealthConfig(config: FcWomenHealthConfig): Completable

    /**
     * Observe women's health changed
     */
    fun observerWomenHealthConfig(): Observable<FcWomenHealthConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Request customDial features
     */
    val customDialFeatures: Int

    /**
     * Request customDial rotate
     */
    val customDialRotate: Int

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Request latest heart rate alarm config
     */
    val heartRateAlarmConfig: FcHeartRateAlarmConfig

    /**
     * Set heart rate alarm config
     */
    fun setHeartRateAlarmConfig(config: FcHeartRateAlarmConfig): Completable

    /**
     * Observe heart rate alarm config
     */
    fun observerHeartRateAlarmConfig(): Observable<FcHeartRateAlarmConfig>


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Obtaining dynamic alarm heart rate type configuration information
     */
    val heartRateAlarmTypes: Int?

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Obtain the weather type configuration information
     */
    val weatherTypeConfig: Int

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set isolate monitor config
     */
    fun setIsolateMonitorConfig(type: FcIsolateMonitorConfig.Type, config: FcIsolateMonitorConfig): Completable

    /**
     * Get isolate monitor config
     */
    fun getIsolateMonitorConfig(type: FcIsolateMonitorConfig.Type): FcIsolateMonitorConfig

    /**
     * Observe isolate monitor config
     */
    fun observerIsolateMonitorConfig(type: FcIsolateMonitorConfig.Type): Observable<FcIsolateMonitorConfig>

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get extra firmware info
     */
    val extraFirmwareInfo: FcExtraFirmwareInfo


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The raw config bytes, kept for compatibility with older versions. Using it is not recommended.
     */
    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    val bytes: ByteArray

    /**
     * These are Byte-typed, the same element type that observerAnyChanged() emits. Mood, HRV,
     * isolate monitor and extra firmware info have no constant here, so no type value is listed
     * for them.
     */
    companion object {
        /**
         * Config types
         */
        const val TYPE_DEVICE_INFO: Byte = 0x11
        const val TYPE_FUNCTION_CONFIG: Byte = 0x1A
        const val TYPE_NOTIFICATION_CONFIG: Byte = 0x14
        const val TYPE_PAGE_CONFIG: Byte = 0x17
        const val TYPE_DND_CONFIG: Byte = 0x4E
        const val TYPE_TURN_WRIST_LIGHTING_CONFIG: Byte = 0x2D
        const val TYPE_SEDENTARY_CONFIG: Byte = 0x27
        const val TYPE_DRINK_WATER_CONFIG: Byte = 0x2A
        const val TYPE_SCREEN_VIBRATE_CONFIG: Byte = 0x7A
        const val TYPE_BLOOD_PRESSURE_CONFIG: Byte = 0x30
        const val TYPE_BLOOD_PRESSURE_ALARM_CONFIG: Byte = 0x4B
        const val TYPE_HEALTH_MONITOR_CONFIG: Byte = 0x24
        const val TYPE_PROTECTION_REMINDER_CONFIG: Byte = 0x5C
        const val TYPE_HAND_WASHING_REMINDER_CONFIG: Byte = 0x64
        /**
         * 0xD0 is 208, which is above Byte's maximum of 127, so the literal is an Int and toByte()
         * narrows it to -48. The constant's type is inferred as Byte, and comparing a Byte against
         * the Int literal 0xD0 would not match.
         */
        const val TYPE_EXTENSION_CONFIG = 0xD0.toByte()
        const val TYPE_WOMEN_HEALTH_CONFIG: Byte = 0x59
        const val TYPE_HEART_RATE_ALARM_CONFIG: Byte = 0x48
    }
}
