/*
 * Exposes the device's pressure monitoring through WKPressureAbility, following the same pattern
 * as the heart-rate ability in this package. Support checks come from device feature flags.
 * Monitor-config calls go to inherited BaseMonitorAbility helpers under the PRESSURE monitor type,
 * and realtime measurement reads the pressure field from the connector's realtime health feed.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class PressureAbilityImpl(
    private val connector: FcConnector
) : BaseMonitorAbility(connector), WKPressureAbility {

    override val monitorType: FcIsolateMonitorConfig.Type = FcIsolateMonitorConfig.Type.PRESSURE

    /**
     * Support for monitor config and for measurement both follow the PRESSURE feature flag, and
     * time periods are always reported as supported.
     */
    override val compat: WKPressureAbility.Compat = object : WKPressureAbility.Compat {
        override fun isSupport(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.PRESSURE)
        override fun isSupportMonitorConfig(): Boolean = isSupport()
        override fun isSupportMeasure(): Boolean = isSupport()
        override fun isSupportTimePeriod(): Boolean = true
        override fun isSupportTimeInterval(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.HEALTH_MONITOR_CONFIG_INTERVAL)

        override fun isSupportTimeAcrossDays(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.CROSS_DAY_TIME_SETTINGS)
    }

    override fun observeMonitorConfig(withCurrent: Boolean): Observable<WKMonitorConfig> {
        return observeMonitor(withCurrent)
    }

    /**
     * An end at or before the start is rejected only when CROSS_DAY_TIME_SETTINGS is absent, and
     * the error is delivered through the Completable rather than thrown.
     */
    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
            return Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        }
        return saveConfig(config)
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        return loadMonitorConfig()
    }

    /**
     * Asks the device for ceil(seconds / 60) minutes, so 61 seconds becomes 2. The stream then
     * ends after exactly the given seconds or at the first STOP_MEASURE message, whichever comes
     * first, and null pressure readings are emitted as 0.
     */
    override fun measureRealtime(seconds: Int): Observable<Int> {
        val time = ceil(seconds / 60.0).toInt()

        val stop = connector.messageFeature().observerMessage()
            .filter { it.type == FcMessageType.STOP_MEASURE }

        return connector.dataFeature().openHealthRealTimeData(64, time)
            .take(seconds.toLong(), TimeUnit.SECONDS)
            .map { it.pressure ?: 0 }
            .takeUntil(stop)
    }
}
