/*
 * Adapts the FitCloud connector's heart-rate features to the WKHeartRateAbility interface. The
 * Compat object answers capability questions from device feature flags, the alarm type mask and
 * the extension config. HRV and monitor-config writes check those answers before reaching the
 * device, and report failures through the returned Rx type instead of throwing. Alarm, HRV and
 * threshold calls convert between WK and Fc model classes with private extension functions.
 * Monitor-config observe, save and load go to inherited BaseMonitorAbility helpers, and realtime
 * measurement streams values from the connector's realtime health feed until a time limit or a
 * stop-measure message.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcHRVConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHeartRateAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.toBuilder
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKBaseAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKHRVConfig
import com.pritezo.wearkit.apis.model.config.WKHeartRateAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.apis.model.data.WKHeartRateAlarmType
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class HeartRateAbilityImpl(
    private val connector: FcConnector
) : BaseMonitorAbility(connector), WKHeartRateAbility {

    /**
     * Overrides the monitor type that BaseMonitorAbility declares, supplying the heart-rate type;
     * the pressure ability in this package supplies PRESSURE instead.
     */
    override val monitorType: FcIsolateMonitorConfig.Type = FcIsolateMonitorConfig.Type.HEART_RATE

    override fun getCompat(): WKHeartRateAbility.Compat = compatImpl

    /**
     * Each check queries the connector on every call instead of storing a result, so answers
     * follow the features of whichever device is connected at that moment. Time periods are always
     * reported as supported, and support for monitor config and for measurement both depend on the
     * base HEART_RATE feature.
     */
    private val compatImpl: WKHeartRateAbility.Compat = object : WKHeartRateAbility.Compat {
        override fun isSupportMaxThreshold(): Boolean = connector.configFeature().getExtensionConfig().isSupportMaxHeartRateThreshold
        override fun isSupport(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.HEART_RATE)
        override fun isSupportMonitorConfig(): Boolean = isSupport()
        override fun isSupportMeasure(): Boolean = isSupport()
        override fun isSupportTimePeriod(): Boolean = true
        override fun isSupportTimeInterval(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.HEALTH_MONITOR_CONFIG_INTERVAL)
        override fun isSupportHRV(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.HRV)
        override fun isSupportTimeAcrossDays(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.CROSS_DAY_TIME_SETTINGS)
        override fun isSupportAlarmConfig(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.HEART_RATE_ALARM)

        // Checks only the low-alarm feature flag, whereas isSupportAlarmType first consults the
        // device's alarm type mask when one is reported.
        @Deprecated("Use isSupportAlarmType instead")
        override fun isSupportMinValueConfig(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.LOW_HEART_RATE_ALARM)

        override fun isSupportAlarmType(type: WKHeartRateAlarmType): Boolean {
            // When the device reports a bit mask of alarm types, check the bit for this type
            return connector.configFeature().getHeartRateAlarmTypes()?.let {
                // One bit per type: with a mask of 5, EXERCISE_MIN (1) and RESTING_MIN (4) pass,
                // while both max types fail.
                val required = when (type) {
                    WKHeartRateAlarmType.EXERCISE_MIN -> 1
                    WKHeartRateAlarmType.EXERCISE_MAX -> 2
                    WKHeartRateAlarmType.RESTING_MIN -> 4
                    WKHeartRateAlarmType.RESTING_MAX -> 8
                }
                // Infix and binds tighter than !=, so this tests (mask and required) != 0.
                it and required != 0
            } ?: when (type) {
                // With no mask, both min types require LOW_HEART_RATE_ALARM, and both max types
                // require the general HEART_RATE_ALARM feature.
                WKHeartRateAlarmType.EXERCISE_MIN,
                WKHeartRateAlarmType.RESTING_MIN -> DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.LOW_HEART_RATE_ALARM)
                WKHeartRateAlarmType.EXERCISE_MAX,
                WKHeartRateAlarmType.RESTING_MAX -> isSupportAlarmConfig()
            }
        }
    }

    /**
     * With withCurrent, the current config is read once, when this method is called rather than on
     * subscription, and it is emitted ahead of later device updates; every item is converted to
     * the WK model.
     */
    override fun observeAlarmConfig(withCurrent: Boolean): Observable<WKHeartRateAlarmConfig> {
        var observable = connector.configFeature().observerHeartRateAlarmConfig()
        if (withCurrent) {
            observable = observable.startWithItem(connector.configFeature().getHeartRateAlarmConfig())
        }
        return observable.map { it.toWKAlarmConfig() }
    }

    override fun setAlarmConfig(config: WKHeartRateAlarmConfig): Completable {
        return connector.configFeature().setHeartRateAlarmConfig(config.toFcHeartRateAlarmConfig())
    }

    override fun getAlarmConfig(): WKHeartRateAlarmConfig {
        return connector.configFeature().getHeartRateAlarmConfig().toWKAlarmConfig()
    }

    override fun observeMonitorConfig(withCurrent: Boolean): Observable<WKMonitorConfig> {
        return observeMonitor(withCurrent)
    }

    /**
     * If the device cannot span days, a period whose end equals or precedes its start is rejected
     * through the returned Completable without contacting the device; otherwise the inherited
     * saveConfig performs the write.
     */
    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        if (!compatImpl.isSupportTimeAcrossDays() && config.end <= config.start) {
            return Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        }
        return saveConfig(config)
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        return loadMonitorConfig()
    }

    /**
     * The device request is rounded up to whole minutes, so 90 seconds asks for 2 minutes, while
     * take cuts the stream locally after exactly the requested seconds. A STOP_MEASURE message
     * from the device ends the stream earlier, and missing heart-rate values are emitted as 0.
     */
    override fun measureRealtime(seconds: Int): Observable<Int> {
        val time = ceil(seconds / 60.0).toInt()

        val stop = connector.messageFeature().observerMessage().filter {
            StopMeasurePredicate.isStopMeasure(it)
        }

        return connector.dataFeature().openHealthRealTimeData(1, time)
            .take(seconds.toLong(), TimeUnit.SECONDS)
            .map(HeartRateExtractor::toHeartRate)
            .takeUntil(stop)
    }

    /**
     * When the device lacks the HRV feature, HRV calls fail with WKUnsupportedException, emitted
     * on the returned Single or Completable.
     */
    override fun getHRVConfig(): Single<WKHRVConfig> {
        if (!compatImpl.isSupportHRV()) {
            return Single.error(WKUnsupportedException())
        }
        return connector.configFeature().getHRVConfig().map { config ->
            config.toWKHRVConfig()
        }
    }

    override fun setHRVConfig(config: WKHRVConfig): Completable {
        if (!compatImpl.isSupportHRV()) {
            return Completable.error(WKUnsupportedException())
        }
        return connector.configFeature().setHRVConfig(config.toFcHRVConfig())
    }

    /**
     * Read synchronously from the connector's extension config; callers can check
     * Compat.isSupportMaxThreshold first.
     */
    override fun getMaxThreshold(): Int {
        return connector.configFeature().getExtensionConfig().maxHeartRateThreshold
    }

    /**
     * Rebuilds the current extension config with only the threshold changed, so its other fields
     * are written back as they stood when this method ran.
     */
    override fun setMaxThreshold(threshold: Int): Completable {
        val ext = connector.configFeature().getExtensionConfig()
        return connector.configFeature().setExtensionConfig(ext.toBuilder().setMaxHeartRateThreshold(threshold).create())
    }

    private object HeartRateExtractor {
        fun toHeartRate(data: FcHealthDataResult): Int {
            return data.heartRate ?: 0
        }
    }

    private fun FcHRVConfig.toWKHRVConfig(): WKHRVConfig {
        return WKHRVConfig(isEnabled, isRemindEnabled, start, end, interval)
    }

    private fun WKHRVConfig.toFcHRVConfig(): FcHRVConfig {
        return FcHRVConfig.Builder()
            .setEnabled(isEnabled)
            .setRemindEnabled(isRemindEnabled)
            .setStart(start)
            .setEnd(end)
            .setInterval(interval)
            .create()
    }

    /**
     * Exercise alarms map to the device's dynamic fields and resting alarms to its static ones;
     * each low value becomes min and each plain value becomes max. toFcHeartRateAlarmConfig
     * applies the same mapping in reverse.
     */
    private fun FcHeartRateAlarmConfig.toWKAlarmConfig(): WKHeartRateAlarmConfig {
        return WKHeartRateAlarmConfig(
            WKBaseAlarmConfig(isDynamicEnabled, dynamicLowValue, dynamicValue),
            WKBaseAlarmConfig(isStaticEnabled, staticLowValue, staticValue)
        )
    }

    private fun WKHeartRateAlarmConfig.toFcHeartRateAlarmConfig(): FcHeartRateAlarmConfig {
        return FcHeartRateAlarmConfig.Builder()
            .setDynamicEnabled(exercise.isEnabled)
            .setDynamicLowValue(exercise.min)
            .setDynamicValue(exercise.max)
            .setStaticEnabled(resting.isEnabled)
            .setStaticLowValue(resting.min)
            .setStaticValue(resting.max)
            .create()
    }

    /**
     * Matches the device's stop-measure message, which ends measureRealtime before its time limit.
     */
    private object StopMeasurePredicate {
        fun isStopMeasure(info: FcMessageInfo): Boolean {
            return info.type == FcMessageType.STOP_MEASURE
        }
    }
}
