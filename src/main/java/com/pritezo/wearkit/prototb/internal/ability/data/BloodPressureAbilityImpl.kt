/*
 * Exposes blood pressure monitoring through WKBloodPressureAbility, with the same structure as the
 * blood oxygen ability. The monitor schedule lives in the device info manager's
 * _BloodPressureConfig and is changed by sending a rebuilt copy. Realtime readings come from the
 * realtime helper held by HeartRateAbilityImpl. Support follows ability flag 1 in the device info,
 * and interval, period and across-day options are always reported as supported.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.pb._BloodPressureConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class BloodPressureAbilityImpl(
    private val connector: PbConnector,
) : WKBloodPressureAbility {

    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return connector.deviceInfoManager.observeBloodPressureConfig(replay)
            .map { it.monitor.toMonitorConfig() }
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        // Deferring runs validation and reads the stored config only when subscribed, so the
        // latest config is the base and a rejected config arrives as an error signal.
        return Completable.defer {
            saveMonitorConfig(config)
        }
    }

    override fun measureRealtime(duration: Int): Observable<BloodPressureItem> {
        // Passes 3 to the shared realtime helper. Each reading becomes a BloodPressureItem built
        // from 0, value and value2, in that order.
        return HeartRateAbilityImpl.realtime.startRealtime(connector, 3, duration)
            .map {
                BloodPressureItem(
                    0, it.value, it.value2
                )
            }
    }

    override fun getMonitorConfig(): WKMonitorConfig {
        return connector.deviceInfoManager.bloodPressureConfig.monitor.toMonitorConfig()
    }

    private fun saveMonitorConfig(monitorConfig: WKMonitorConfig): Completable {
        // exp check
        if (!compat.isSupportTimeAcrossDays() && monitorConfig.end <= monitorConfig.start) {
            // The config is rejected before any send when across-day periods are unsupported and
            // end is not later than start.
            return Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        }
        val oldPb = connector.deviceInfoManager.bloodPressureConfig
        // Only the monitor part is replaced on a copy of the stored config, so the other blood
        // pressure settings are sent back unchanged.
        val newPb = oldPb.toBuilder()
            .setMonitor(monitorConfig.toBaseMonitorPb())
            .build() as _BloodPressureConfig
        return connector.deviceInfoManager.sendBloodPressureConfig(newPb)
    }

    override val compat = object : WKBloodPressureAbility.Compat {
        override fun isSupport(): Boolean {
            return PbDeviceAbility.isAbilityFlagSet(connector.deviceInfoManager.deviceInfo, "connector.configFeature.getDeviceInfo().ability", 1)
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
