package com.pritezo.fitcloud.sdk.v2.features;

import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureAlarmConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcDNDConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo;
import com.pritezo.fitcloud.sdk.v2.model.config.FcDrinkWaterConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtensionConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtraFirmwareInfo;
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcHRVConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcHandWashingReminderConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcHealthMonitorConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcHeartRateAlarmConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcMoodConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcPageConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcProtectionReminderConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcScreenVibrateConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcSedentaryConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcTurnWristLightingConfig;
import com.pritezo.fitcloud.sdk.v2.model.config.FcWomenHealthConfig;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * Most configs follow one pattern: a property for the current value, a set method returning
 * Completable, and an observer returning Observable. The exceptions are: DND is read through
 * getDNDConfig(). moodConfig and getHRVConfig() return Single and have no observer. Isolate
 * monitor configs are keyed by FcIsolateMonitorConfig.Type. passwordLength, customDialFeatures,
 * customDialRotate, weatherTypeConfig and extraFirmwareInfo are read-only. heartRateAlarmTypes is
 * the only nullable value, so callers must handle null.
 */
public interface FcConfigFeature {

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Device information
     */
    FcDeviceInfo getDeviceInfo();

    /**
     * Observe [deviceInfo] changed
     */
    Observable<FcDeviceInfo> observerDeviceInfo();

    /**
     * Refresh all configs
     */
    void refresh();

    /**
     * Observe any config changed
     */
    Observable<Byte> observerAnyChanged();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Device function config
     */
    @Deprecated
    /**
     * These three deprecated function config members are still abstract, so every implementation
     * must keep providing them. Because no DeprecationLevel is given, callers get a compiler
     * warning, not an error.
     */
    FcFunctionConfig getFunctionConfig();

    /**
     * Set device function config
     */
    @Deprecated
    Completable setFunctionConfig(FcFunctionConfig config);

    /**
     * Observe [functionConfig] changed
     */
    @Deprecated
    Observable<FcFunctionConfig> observerFunctionConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Page config
     */
    FcPageConfig getPageConfig();

    /**
     * @see [pageConfig]
     */
    Completable setPageConfig(FcPageConfig config);

    /**
     * @see [pageConfig]
     */
    Observable<FcPageConfig> observerPageConfig();


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Notification config
     */
    FcNotificationConfig getNotificationConfig();

    /**
     * Set new notification config
     * @param preserveRawBytes Whether the raw bytes of the config are kept.
     */
    Completable setNotificationConfig(FcNotificationConfig config, boolean preserveRawBytes);

    /**
     * Set new notification config
     */
    Completable setNotificationConfig(FcNotificationConfig config);

    /**
     * Observe [notificationConfig] changed
     */
    Observable<FcNotificationConfig> observerNotificationConfig();

    /**
     * Request new notification config
     */
    Single<FcNotificationConfig> requestNotificationConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * DND config
     */
    FcDNDConfig getDNDConfig();

    /**
     * Set DND config
     */
    Completable setDNDConfig(FcDNDConfig config);

    /**
     * Observe [getDNDConfig] changed
     */
    Observable<FcDNDConfig> observerDNDConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * TurnWristLighting config
     */
    FcTurnWristLightingConfig getTurnWristLightingConfig();

    /**
     * Set turnWristLighting config
     */
    Completable setTurnWristLightingConfig(FcTurnWristLightingConfig config);

    /**
     * Observe [turnWristLightingConfig] changed
     */
    Observable<FcTurnWristLightingConfig> observerTurnWristLightingConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sedentary config
     */
    FcSedentaryConfig getSedentaryConfig();

    /**
     * Set sedentary config
     */
    Completable setSedentaryConfig(FcSedentaryConfig config);

    /**
     * Observe [sedentaryConfig] changed
     */
    Observable<FcSedentaryConfig> observerSedentaryConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * DrinkWater
     */
    FcDrinkWaterConfig getDrinkWaterConfig();

    /**
     * Set drinkWater config
     */
    Completable setDrinkWaterConfig(FcDrinkWaterConfig config);

    /**
     * Observe [drinkWaterConfig] changed
     */
    Observable<FcDrinkWaterConfig> observerDrinkWaterConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see FcScreenVibrateConfig
     */
    FcScreenVibrateConfig getScreenVibrateConfig();

    /**
     * Set screenVibrate config
     */
    Completable setScreenVibrateConfig(FcScreenVibrateConfig config);

    /**
     * Observe [screenVibrateConfig] changed
     */
    Observable<FcScreenVibrateConfig> observerScreenVibrateConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see FcBloodPressureConfig
     */
    FcBloodPressureConfig getBloodPressureConfig();

    /**
     * Set blood pressure config
     */
    Completable setBloodPressureConfig(FcBloodPressureConfig config);

    /**
     * Observe [bloodPressureConfig] changed
     */
    Observable<FcBloodPressureConfig> observerBloodPressureConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see FcBloodPressureAlarmConfig
     */
    FcBloodPressureAlarmConfig getBloodPressureAlarmConfig();

    /**
     * Set bloodPressureAlarmConfig config
     */
    Completable setBloodPressureAlarmConfig(FcBloodPressureAlarmConfig config);

    /**
     * Observe [bloodPressureAlarmConfig] changed
     */
    Observable<FcBloodPressureAlarmConfig> observerBloodPressureAlarmConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Password length.
     */
    int getPasswordLength();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Observe [healthMonitorConfig] changed
     */
    Observable<FcHealthMonitorConfig> observerHealthMonitorConfig();

    /**
     * Health monitor config
     */
    FcHealthMonitorConfig getHealthMonitorConfig();

    /**
     * Set health monitor config
     */
    Completable setHealthMonitorConfig(FcHealthMonitorConfig config);

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Request mood config
     */
    Single<FcMoodConfig> getMoodConfig();

    /**
     * Set mood config
     */
    Completable setMoodConfig(FcMoodConfig config);

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * ProtectionReminderConfig
     */
    FcProtectionReminderConfig getProtectionReminderConfig();

    /**
     * Set protectionReminder config
     */
    Completable setProtectionReminderConfig(FcProtectionReminderConfig config);

    /**
     * Observe [protectionReminderConfig] changed
     */
    Observable<FcProtectionReminderConfig> observerProtectionReminderConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * HRVConfig
     */
    Single<FcHRVConfig> getHRVConfig();

    /**
     * Set hrv config
     */
    Completable setHRVConfig(FcHRVConfig config);

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * HandWashingReminderConfig
     */
    FcHandWashingReminderConfig getHandWashingReminderConfig();

    /**
     * Set handWashingReminder config
     */
    Completable setHandWashingReminderConfig(FcHandWashingReminderConfig config);

    /**
     * Observe [handWashingReminderConfig] changed
     */
    Observable<FcHandWashingReminderConfig> observerHandWashingReminderConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Extension config
     */
    FcExtensionConfig getExtensionConfig();

    /**
     * Set extension config
     */
    Completable setExtensionConfig(FcExtensionConfig config);

    /**
     * Observe [extensionConfig] changed
     */
    Observable<FcExtensionConfig> observerExtensionConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Women's health config
     */
    FcWomenHealthConfig getWomenHealthConfig();

    /**
     * Set women's health config
     */
    Completable setWomenHealthConfig(FcWomenHealthConfig config);

    /**
     * Observe women's health changed
     */
    Observable<FcWomenHealthConfig> observerWomenHealthConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Request customDial features
     */
    int getCustomDialFeatures();

    /**
     * Request customDial rotate
     */
    int getCustomDialRotate();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Request latest heart rate alarm config
     */
    FcHeartRateAlarmConfig getHeartRateAlarmConfig();

    /**
     * Set heart rate alarm config
     */
    Completable setHeartRateAlarmConfig(FcHeartRateAlarmConfig config);

    /**
     * Observe heart rate alarm config
     */
    Observable<FcHeartRateAlarmConfig> observerHeartRateAlarmConfig();


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Obtaining dynamic alarm heart rate type configuration information
     */
    Integer getHeartRateAlarmTypes();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Obtain the weather type configuration information
     */
    int getWeatherTypeConfig();

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set isolate monitor config
     */
    Completable setIsolateMonitorConfig(FcIsolateMonitorConfig.Type type, FcIsolateMonitorConfig config);

    /**
     * Get isolate monitor config
     */
    FcIsolateMonitorConfig getIsolateMonitorConfig(FcIsolateMonitorConfig.Type type);

    /**
     * Observe isolate monitor config
     */
    Observable<FcIsolateMonitorConfig> observerIsolateMonitorConfig(FcIsolateMonitorConfig.Type type);

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get extra firmware info
     */
    FcExtraFirmwareInfo getExtraFirmwareInfo();


    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The raw config bytes, kept for compatibility with older versions. Using it is not recommended.
     */
    @Deprecated
    byte[] getBytes();

    /**
     * These are Byte-typed, the same element type that observerAnyChanged() emits. Mood, HRV,
     * isolate monitor and extra firmware info have no constant here, so no type value is listed
     * for them.
     */
        /**
         * Config types
         */
    byte TYPE_DEVICE_INFO = (byte) 0x11;
    byte TYPE_FUNCTION_CONFIG = (byte) 0x1A;
    byte TYPE_NOTIFICATION_CONFIG = (byte) 0x14;
    byte TYPE_PAGE_CONFIG = (byte) 0x17;
    byte TYPE_DND_CONFIG = (byte) 0x4E;
    byte TYPE_TURN_WRIST_LIGHTING_CONFIG = (byte) 0x2D;
    byte TYPE_SEDENTARY_CONFIG = (byte) 0x27;
    byte TYPE_DRINK_WATER_CONFIG = (byte) 0x2A;
    byte TYPE_SCREEN_VIBRATE_CONFIG = (byte) 0x7A;
    byte TYPE_BLOOD_PRESSURE_CONFIG = (byte) 0x30;
    byte TYPE_BLOOD_PRESSURE_ALARM_CONFIG = (byte) 0x4B;
    byte TYPE_HEALTH_MONITOR_CONFIG = (byte) 0x24;
    byte TYPE_PROTECTION_REMINDER_CONFIG = (byte) 0x5C;
    byte TYPE_HAND_WASHING_REMINDER_CONFIG = (byte) 0x64;
        /**
         * 0xD0 is 208, which is above Byte's maximum of 127, so the literal is an Int and toByte()
         * narrows it to -48. The constant's type is inferred as Byte, and comparing a Byte against
         * the Int literal 0xD0 would not match.
         */
    byte TYPE_EXTENSION_CONFIG = (byte) 0xD0;
    byte TYPE_WOMEN_HEALTH_CONFIG = (byte) 0x59;
    byte TYPE_HEART_RATE_ALARM_CONFIG = (byte) 0x48;
}
