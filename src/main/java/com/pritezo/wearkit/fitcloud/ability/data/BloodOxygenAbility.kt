/*
 * Blood oxygen ability built on the shared monitor base, which reads, observes and saves the
 * schedule for the blood oxygen type. Before a schedule is saved, it is checked against cross-day
 * support. Real-time measurement opens the SDK's live health stream and stops at the requested
 * duration or on a stop-measure message from the device. Support flags come from device features.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

internal class BloodOxygenAbility(
    private val rawConnector: FcConnector
) : BaseMonitorAbility(rawConnector), WKBloodOxygenAbility {

    override val monitorType: FcIsolateMonitorConfig.Type = FcIsolateMonitorConfig.Type.BLOOD_OXYGEN

    override fun getMonitorConfig(): WKMonitorConfig {
        return loadMonitorConfig()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Without cross-day support, the end must be strictly later than the start: start 1320
        // with end 360 is rejected, and so is an end equal to the start. The error is returned
        // inside the Completable rather than thrown.
        return if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
            Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        } else {
            saveConfig(config)
        }
    }

    /**
     * Emits readings for at most duration seconds, cut off by take even though the stream is
     * opened for whole minutes. A reading with no oxygen value is emitted as 0.
     */
    override fun measureRealtime(duration: Int): Observable<Int> {
        // The stream length is requested in whole minutes, rounded up: 90 seconds asks for 2, and
        // 60 asks for 1.
        val minutes = ceil(duration / 60.0).toInt()
        // Any stop-measure message from the device completes the measurement early through
        // takeUntil.
        val stopSignalObservable: Observable<FcMessageInfo> = rawConnector.messageFeature()
            .observerMessage()
            .filter { it.type == FcMessageType.STOP_MEASURE }
        // Type 2: blood oxygen real-time data
        return rawConnector.dataFeature()
            .openHealthRealTimeData(2, minutes)
            .take(duration.toLong(), TimeUnit.SECONDS)
            .map { it.oxygen ?: 0 }
            .takeUntil(stopSignalObservable)
    }

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return observeMonitor(replay)
    }

    private val compatImpl: WKBloodOxygenAbility.Compat = object : WKBloodOxygenAbility.Compat {
        override fun isSupport(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.OXYGEN)
        }

        // Measuring and monitor configuration both follow the general oxygen feature. Only
        // interval and cross-day support have their own flags, and time periods are always
        // reported as supported.
        override fun isSupportMeasure(): Boolean {
            return isSupport()
        }

        override fun isSupportMonitorConfig(): Boolean {
            return isSupport()
        }

        override fun isSupportTimeInterval(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.HEALTH_MONITOR_CONFIG_INTERVAL)
        }

        override fun isSupportTimePeriod(): Boolean {
            return true
        }

        override fun isSupportTimeAcrossDays(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.CROSS_DAY_TIME_SETTINGS)
        }
    }

    /**
     * Returns the same object on every access. setMonitorConfig reads its cross-day flag through
     * this getter.
     */
    override val compat: WKBloodOxygenAbility.Compat get() {
        return compatImpl
    }
}
