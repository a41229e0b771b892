/*
 * Blood pressure counterpart of the blood oxygen ability. The shared monitor base reads, observes
 * and saves the schedule for the blood pressure type. This class adds schedule validation,
 * real-time measurement and support flags. Live readings from the SDK's health stream become items
 * holding their time with the systolic and diastolic values.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

internal class BloodPressureAbility(private val rawConnector: FcConnector) : BaseMonitorAbility(rawConnector),
    WKBloodPressureAbility {

    override val monitorType: FcIsolateMonitorConfig.Type = FcIsolateMonitorConfig.Type.BLOOD_PRESSURE

    override fun getMonitorConfig(): WKMonitorConfig {
        return loadMonitorConfig()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // When the device cannot span midnight, a schedule whose end is at or before its start
        // fails. End 360 after start 1320, or equal values, both give an IllegalArgumentException
        // inside the Completable.
        return if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
            Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        } else {
            saveConfig(config)
        }
    }

    /**
     * Readings are limited to duration seconds by take and stop early on a stop-measure message.
     * Each reading keeps its time and passes both pressures through unchanged.
     */
    override fun measureRealtime(duration: Int): Observable<BloodPressureItem> {
        // Rounded up to whole minutes for the device: 61 seconds asks for 2, 120 asks for 2, and 0
        // asks for 0.
        val minutes = ceil(duration / 60.0).toInt()
        val stopSignalObservable: Observable<FcMessageInfo> = rawConnector.messageFeature()
            .observerMessage()
            .filter { it.type == FcMessageType.STOP_MEASURE }
        // Type 4: blood pressure real-time data
        return rawConnector.dataFeature()
            .openHealthRealTimeData(4, minutes)
            .take(duration.toLong(), TimeUnit.SECONDS)
            .map { BloodPressureItem(it.time, it.systolicPressure, it.diastolicPressure) }
            .takeUntil(stopSignalObservable)
    }

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return observeMonitor(replay)
    }

    private val compatImpl: WKBloodPressureAbility.Compat = object : WKBloodPressureAbility.Compat {
        // Support for both measurement and monitor configuration follows this blood pressure flag.
        override fun isSupport(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.BLOOD_PRESSURE)
        }

        override fun isSupportMeasure(): Boolean {
            return isSupport()
        }

        override fun isSupportMonitorConfig(): Boolean {
            return isSupport()
        }

        override fun isSupportTimeInterval(): Boolean {
            // Interval and cross-day support use the same device flags as the blood oxygen
            // ability, so a device reports them alike for both.
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.HEALTH_MONITOR_CONFIG_INTERVAL)
        }

        override fun isSupportTimePeriod(): Boolean {
            // Time periods are reported as supported on every device.
            return true
        }

        override fun isSupportTimeAcrossDays(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.CROSS_DAY_TIME_SETTINGS)
        }
    }

    /**
     * Returns the same object every time. setMonitorConfig checks its cross-day flag before
     * saving.
     */
    override val compat: WKBloodPressureAbility.Compat get() {
        return compatImpl
    }
}
