/*
 * Exposes blood oxygen monitoring through WKBloodOxygenAbility. The monitor schedule is read from
 * and written to the connector's device info manager as the monitor part of _BloodOxygenConfig.
 * Realtime measurement goes through the realtime helper held by HeartRateAbilityImpl. Support
 * follows ability flag 2 in the device info, while the time options are reported as always
 * available.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.pb._BloodOxygenConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class BloodOxygenAbilityImpl(
    private val connector: PbConnector,
) : WKBloodOxygenAbility {

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return connector.deviceInfoManager.observeBloodOxygenConfig(replay)
            .map { it.monitor.toMonitorConfig() }
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Deferring moves the check and the read of the stored config to subscription time. Each
        // subscription therefore builds from the config current at that moment, and a rejected
        // config arrives as an error signal instead of a thrown exception.
        return Completable.defer {
            saveMonitorConfig(config)
        }
    }

    override fun measureRealtime(duration: Int): Observable<Int> {
        // Passes 2 to the shared realtime helper and keeps only the primary value of each reading.
        return HeartRateAbilityImpl.realtime.startRealtime(connector, 2, duration)
            .map { it.value }
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        return connector.deviceInfoManager.bloodOxygenConfig.monitor.toMonitorConfig()
    }

    private fun saveMonitorConfig(monitorConfig: WKMonitorConfig): Completable {
        // exp check
        if (!compat.isSupportTimeAcrossDays() && monitorConfig.end <= monitorConfig.start) {
            // The config is rejected before anything is sent when across-day periods are
            // unsupported and end is not after start, which includes equal start and end.
            return Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        }
        val oldPb = connector.deviceInfoManager.bloodOxygenConfig
        // Copies every other field of the stored config and replaces only the monitor part, so
        // sending does not reset other blood oxygen settings.
        val newPb = oldPb.toBuilder()
            .setMonitor(monitorConfig.toBaseMonitorPb())
            .build() as _BloodOxygenConfig
        return connector.deviceInfoManager.sendBloodOxygenConfig(newPb)
    }

    override val compat = object : WKBloodOxygenAbility.Compat {
        override fun isSupport(): Boolean {
            return PbDeviceAbility.isAbilityFlagSet(connector.deviceInfoManager.deviceInfo, "connector.configFeature.getDeviceInfo().ability", 2)
        }

        override fun isSupportMeasure(): Boolean =
            isSupport()

        override fun isSupportMonitorConfig(): Boolean =
            isSupport()

        override fun isSupportTimeInterval(): Boolean =
            true

        override fun isSupportTimePeriod(): Boolean =
            true

        override fun isSupportTimeAcrossDays(): Boolean =
            true
    }
}
