/*
 * Shared base for abilities that read, observe and write a device's periodic monitoring schedule.
 * Every operation first checks the isolate monitor feature. When the feature is present, it uses
 * the per-type config chosen by the subclass's monitorType; otherwise it uses the single health
 * monitor config. Both SDK config kinds map onto the same four WKMonitorConfig fields, so callers
 * see one shape either way.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcHealthMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

abstract class BaseMonitorAbility(private val rawConnector: FcConnector) {

    /**
     * Selects which per-type config is read and written when the device keeps separate configs. It
     * is not used on the shared-config path.
     */
    abstract val monitorType: FcIsolateMonitorConfig.Type

    /**
     * Nothing is cached in this class, so each call fetches the value from the SDK's config
     * feature again.
     */
    fun loadMonitorConfig(): WKMonitorConfig {
        // Feature 531: the device keeps a separate monitor config for each type
        return if (DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.ISOLATE_MONITOR_CONFIG)) {
            val config = rawConnector.configFeature().getIsolateMonitorConfig(monitorType)
            config.toWkConfig()
        } else {
            val config = rawConnector.configFeature().healthMonitorConfig
            config.toWkConfig()
        }
    }

    fun observeMonitor(replay: Boolean): Observable<WKMonitorConfig> {
        val feature = rawConnector.configFeature()
        // Starting with the current device info makes switchMap subscribe to a config source at
        // once. Each later device-info emission drops the previous source and checks the feature
        // again, so the stream follows a device that switches between shared and per-type configs.
        val observable = feature.observerDeviceInfo()
            .startWithItem(feature.deviceInfo)
            .switchMap {
                val configObservable = if (DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.ISOLATE_MONITOR_CONFIG)) {
                    feature.observerIsolateMonitorConfig(monitorType)
                        .map { config -> config.toWkConfig() }
                } else {
                    feature.observerHealthMonitorConfig()
                        .map { config -> config.toWkConfig() }
                }
                // The replayed value is loaded again inside each switch, so with replay every
                // device-info emission is followed by the current config, ahead of live updates.
                if (replay) configObservable.startWithItem(loadMonitorConfig()) else configObservable
            }
        return observable
    }

    fun saveConfig(config: WKMonitorConfig): Completable {
        // Uses the same feature check as reading, so a write lands in the config that
        // loadMonitorConfig and observeMonitor read back. The enabled flag, start, end and
        // interval are copied unchanged.
        return if (DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.ISOLATE_MONITOR_CONFIG)) {
            rawConnector.configFeature().setIsolateMonitorConfig(
                monitorType,
                FcIsolateMonitorConfig.Builder()
                    .setEnabled(config.isEnabled)
                    .setStart(config.start)
                    .setEnd(config.end)
                    .setInterval(config.interval)
                    .create()
            )
        } else {
            rawConnector.configFeature().setHealthMonitorConfig(
                FcHealthMonitorConfig.Builder()
                    .setEnabled(config.isEnabled)
                    .setStart(config.start)
                    .setEnd(config.end)
                    .setInterval(config.interval)
                    .create()
            )
        }
    }

    /**
     * Convert the [FcHealthMonitorConfig] to the apis version: [WKMonitorConfig]
     */
    private fun FcHealthMonitorConfig.toWkConfig(): WKMonitorConfig {
        // A field-for-field copy with no unit conversion, matching the isolate variant below.
        return WKMonitorConfig(isEnabled, start, end, interval)
    }

    /**
     * Convert the [FcIsolateMonitorConfig] to the apis version: [WKMonitorConfig]
     */
    private fun FcIsolateMonitorConfig.toWkConfig(): WKMonitorConfig {
        return WKMonitorConfig(isEnabled, start, end, interval)
    }
}
