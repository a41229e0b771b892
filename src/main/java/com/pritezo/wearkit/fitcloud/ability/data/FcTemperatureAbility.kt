/*
 * Adapts the FitCloud connector to the temperature ability. The capability checks read device
 * feature flags, and the monitor-config get, set and observe calls delegate to the inherited
 * BaseMonitorAbility helpers. setMonitorConfig checks the time window before saving it.
 * measureRealtime opens a device health data stream and ends it after the requested duration or
 * when the device sends a stop-measure message.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.TemperatureItem
import com.pritezo.wearkit.fitcloud.ability.b2b.isFeatureSupported
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class FcTemperatureAbility(
    private val rawConnector: FcConnector,
) : BaseMonitorAbility(rawConnector), WKTemperatureAbility {

    /**
     * Measurement and monitor-config support both follow the basic TEMPERATURE flag, while time
     * periods are reported as supported on every device.
     */
    override val compat: WKTemperatureAbility.Compat = object : WKTemperatureAbility.Compat {

        // Arguments below are device feature codes
        override fun isSupport(): Boolean {
            return rawConnector.isFeatureSupported(FcDeviceInfo.Feature.TEMPERATURE)
        }

        override fun isSupportTimeAcrossDays(): Boolean {
            return rawConnector.isFeatureSupported(FcDeviceInfo.Feature.CROSS_DAY_TIME_SETTINGS)
        }

        override fun isSupportTimeInterval(): Boolean {
            return rawConnector.isFeatureSupported(FcDeviceInfo.Feature.HEALTH_MONITOR_CONFIG_INTERVAL)
        }

        override fun isSupportMeasure(): Boolean {
            return isSupport()
        }

        override fun isSupportMonitorConfig(): Boolean {
            return isSupport()
        }

        override fun isSupportTimePeriod(): Boolean {
            return true
        }
    }

    override val monitorType = FcIsolateMonitorConfig.Type.TEMPERATURE

    override fun getMonitorConfig(): WKMonitorConfig {
        return loadMonitorConfig()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Without cross-day support, an end at or before the start is refused. The refusal comes
        // back as an error Completable rather than a thrown exception, so callers only see it when
        // they subscribe.
        if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
            return Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        }
        return saveConfig(config)
    }

    override fun observeMonitorConfig(ignoreFailure: Boolean): Observable<WKMonitorConfig> {
        return observeMonitor(ignoreFailure)
    }

    /**
     * The device is asked for whole minutes, but take() completes the stream on the app side at
     * exactly durationSeconds.
     */
    override fun measureRealtime(durationSeconds: Int): Observable<TemperatureItem> {
        // Rounding up keeps the device session at least as long as requested. For example, 90 s
        // gives ceil(1.5) = 2 minutes, and 0 s gives 0.
        val durationMinutes = ceil(durationSeconds / 60.0).toInt()
        // Any stop-measure message from the device ends the realtime stream early through
        // takeUntil below.
        val stopMeasureFlow = rawConnector.messageFeature().observerMessage()
            .filter(StopMeasurePredicate)
        // 32: real-time temperature data
        return rawConnector.dataFeature().openHealthRealTimeData(
            32, durationMinutes
        ).take(durationSeconds.toLong(), TimeUnit.SECONDS).map(TemperatureMapper)
            .takeUntil(stopMeasureFlow)
    }
}
