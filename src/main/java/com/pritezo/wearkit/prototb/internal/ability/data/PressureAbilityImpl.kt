/*
 * Exposes the device's pressure features through the proto connector. Support flags come from the
 * device-info ability data. Realtime readings reuse the shared realtime stream on
 * HeartRateAbilityImpl with type 4 and keep only each sample's value. Monitor settings are read,
 * observed and written through the connector's config feature. A write takes the stored pressure
 * config, replaces only its monitor part and sends the result.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.pb._PressureConfig
import com.pritezo.wearkit.prototb.internal.pb._RealtimeData
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class PressureAbilityImpl(
    private val connector: PbConnector,
) : WKPressureAbility {

    /**
     * Measurement and monitor-config support both follow the device ability check. The three
     * time-range flags are fixed to true whatever the device reports.
     */
    override val compat = object : WKPressureAbility.Compat {
        override fun isSupport(): Boolean {
            return PbDeviceAbility.isAbilityFlagSet(
                connector.configFeature.getDeviceInfo(),
                "connector.configFeature.getDeviceInfo().ability",
                3
            )
        }

        override fun isSupportMeasure(): Boolean {
            return isSupport()
        }

        override fun isSupportMonitorConfig(): Boolean {
            return isSupport()
        }

        override fun isSupportTimeInterval(): Boolean {
            return true
        }

        override fun isSupportTimePeriod(): Boolean {
            return true
        }

        override fun isSupportTimeAcrossDays(): Boolean {
            return true
        }
    }


    override fun measureRealtime(duration: Int): Observable<Int> {
        // Realtime data type 4 carries pressure values
        return HeartRateAbilityImpl.realtime.startRealtime(connector, 4, duration).map(RealtimeValueMapper)
    }

    /**
     * replay is passed straight to the config feature, and each emitted device config is converted
     * to the public monitor model.
     */
    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return connector.configFeature.observePressureConfig(replay)
            .map(PressureConfigToMonitorMapper)
    }

    /**
     * Synchronous: this converts the config the connector currently holds and does not contact the
     * device.
     */
    override fun getMonitorConfig(): WKMonitorConfig {
        val config = connector.configFeature.getPressureConfig()
        return config.monitor.toMonitorConfig()
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Deferred, so the check and the read of the current config happen at subscription time.
        // Each subscription therefore sends a config built from the latest stored values.
        return Completable.defer {
            buildMonitorConfigCompletable(this, config)
        }
    }

    private object RealtimeValueMapper : Function<_RealtimeData, Int> {
        override fun apply(data: _RealtimeData): Int {
            return data.value
        }
    }

    private object PressureConfigToMonitorMapper : Function<_PressureConfig, WKMonitorConfig> {
        override fun apply(config: _PressureConfig): WKMonitorConfig {
            return config.monitor.toMonitorConfig()
        }
    }

    private companion object {
        fun buildMonitorConfigCompletable(
            pressure: PressureAbilityImpl,
            monitorConfig: WKMonitorConfig,
        ): Completable {
            // An end time that is not after the start is rejected only when cross-day windows are
            // unsupported. This compat reports them as supported, so the error is not reached
            // through this class.
            if (!pressure.compat.isSupportTimeAcrossDays() && (monitorConfig.end <= monitorConfig.start)) {
                return Completable.error(
                    IllegalArgumentException(
                        "Compat.isSupportTimeAcrossDays false, end time must greater start time"
                    )
                )
            }
            // Starting from the stored config means every field except monitor is sent unchanged.
            val configBuilder = pressure.connector.configFeature.getPressureConfig().toBuilder()
            configBuilder.setMonitor(monitorConfig.toBaseMonitorPb())
            return pressure.connector.configFeature.sendPressureConfig(configBuilder.build())
        }
    }
}
