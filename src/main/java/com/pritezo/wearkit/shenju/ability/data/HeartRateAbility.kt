/*
 * Maps heart-rate settings between the WK config models and the SDK's WmHeartRateAlerts, which
 * DeviceConfigFeature holds as the single stored record. Getters and observers read that record
 * and convert it through toAlarmConfig or toMonitorConfig. Each setter builds a new record from
 * the current one, replaces only its own fields and saves it through saveHeartRate. HRV and
 * realtime measurement fail with WKUnsupportedException, and the Compat ties most capabilities to
 * one SDK support flag.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.base.sdk.entity.settings.WmHeartRateAlerts
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKBaseAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKHRVConfig
import com.pritezo.wearkit.apis.model.config.WKHeartRateAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class HeartRateAbility(
    private val rawSDK: SJUniWatch,
    private val configFeature: DeviceConfigFeature
) : WKHeartRateAbility {

    override fun getHRVConfig(): Single<WKHRVConfig> {
        return Single.error(WKUnsupportedException())
    }

    override fun setHRVConfig(config: WKHRVConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Because cross-day ranges are reported as unsupported, a range whose end is not after its
        // start is rejected before anything is saved; for example, end equal to start fails with
        // IllegalArgumentException.
        if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
            return Completable.error(
                IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time")
            )
        }
        // Only isEnabled from the config is written, into the auto-measure flag; the max heart
        // rate, both threshold alerts and the age come from the stored record.
        val alert = configFeature.heartRateAlerts
        val newAlert = WmHeartRateAlerts(
            config.isEnabled, alert.maxHeartRate,
            alert.exerciseHeartRateAlert.copy(),
            alert.restingHeartRateAlert.copy(),
            alert.age
        )
        return configFeature.saveHeartRate(newAlert)
    }

    override fun measureRealtime(intelligent: Int): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * The stored threshold of each alert fills the alarm's max, which setAlarmConfig reads back,
     * and the middle field is fixed at 0 for both.
     */
    private fun toAlarmConfig(alert: WmHeartRateAlerts): WKHeartRateAlarmConfig {
        return WKHeartRateAlarmConfig(
            exercise = WKBaseAlarmConfig(
                alert.exerciseHeartRateAlert.isEnable,
                0,
                alert.exerciseHeartRateAlert.threshold,
            ),
            resting = WKBaseAlarmConfig(
                alert.restingHeartRateAlert.isEnable,
                0,
                alert.restingHeartRateAlert.threshold,
            )
        )
    }

    /**
     * Only the enabled flag is mapped; the other WKMonitorConfig fields keep their defaults.
     */
    private fun toMonitorConfig(alert: WmHeartRateAlerts): WKMonitorConfig {
        return WKMonitorConfig(
            isEnabled = alert.isEnableHrAutoMeasure
        )
    }

    override fun getAlarmConfig(): WKHeartRateAlarmConfig {
        val alert = configFeature.heartRateAlerts
        return toAlarmConfig(alert)
    }

    /**
     * Read from the stored record on every call; nothing is cached here.
     */
    override fun getMaxThreshold(): Int {
        val alert = configFeature.heartRateAlerts
        return alert.maxHeartRate
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        val alert = configFeature.heartRateAlerts
        return toMonitorConfig(alert)
    }

    /**
     * Both observe methods share the record stream. withCurrent prepends the record read at call
     * time, and every emission, that one included, is converted, so a change to any heart-rate
     * field emits here even when the alarm part is unchanged.
     */
    override fun observeAlarmConfig(withCurrent: Boolean): Observable<WKHeartRateAlarmConfig> {
        var observable = configFeature.observeHeartRateAlerts()
        if (withCurrent) {
            observable = observable.startWithItem(configFeature.heartRateAlerts)
        }
        return observable.map {
            toAlarmConfig(it)
        }
    }

    override fun observeMonitorConfig(withCurrent: Boolean): Observable<WKMonitorConfig> {
        var observable = configFeature.observeHeartRateAlerts()
        if (withCurrent) {
            observable = observable.startWithItem(configFeature.heartRateAlerts)
        }
        return observable.map {
            toMonitorConfig(it)
        }
    }

    /**
     * The alarm's max becomes the SDK threshold and its min is not stored, so a later
     * getAlarmConfig reports 0 for it. The auto-measure flag, max heart rate and age come from the
     * current record.
     */
    override fun setAlarmConfig(config: WKHeartRateAlarmConfig): Completable {
        val alert = configFeature.heartRateAlerts
        val alertNew = WmHeartRateAlerts(
            alert.isEnableHrAutoMeasure,
            alert.maxHeartRate,
            WmHeartRateAlerts.HeartRateThresholdAlert(config.exercise.max, config.exercise.isEnabled),
            WmHeartRateAlerts.HeartRateThresholdAlert(config.resting.max, config.resting.isEnabled),
            alert.age
        )
        return configFeature.saveHeartRate(alertNew)
    }

    /**
     * Changes only the max heart rate; every other field is taken from the current record.
     */
    override fun setMaxThreshold(max: Int): Completable {
        val alert = configFeature.heartRateAlerts
        val alertNew = WmHeartRateAlerts(
            alert.isEnableHrAutoMeasure,
            max,
            alert.exerciseHeartRateAlert.copy(),
            alert.restingHeartRateAlert.copy(),
            alert.age
        )
        return configFeature.saveHeartRate(alertNew)
    }

    override fun getCompat(): WKHeartRateAbility.Compat = compat

    /**
     * isSupport reads the SDK flag on every call, with a positive value meaning supported. Alarm,
     * max-threshold and monitor support follow it, while measurement, HRV, min-value, time
     * settings and cross-day ranges are always false.
     */
    private val compat = object : WKHeartRateAbility.Compat {
        override fun isSupport() = rawSDK.functionSupportState.supportAutoRate > 0
        override fun isSupportMeasure() = false
        override fun isSupportHRV() = false
        override fun isSupportAlarmConfig() = isSupport()
        override fun isSupportMaxThreshold() = isSupport()

        @Deprecated("Use isSupportAlarmType instead")
        override fun isSupportMinValueConfig() = false
        override fun isSupportMonitorConfig() = isSupport()
        override fun isSupportTimePeriod() = false
        override fun isSupportTimeInterval() = false
        override fun isSupportTimeAcrossDays() = false
    }

}
