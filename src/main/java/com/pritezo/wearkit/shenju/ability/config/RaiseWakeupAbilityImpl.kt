/*
 * Presents the single raise-to-wake switch from DeviceConfigFeature as a time-range config whose
 * start and end are always zero, matching compat's report that periods are unsupported.
 */
package com.pritezo.wearkit.shenju.ability.config

import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class RaiseWakeupAbilityImpl(private val configFeature: DeviceConfigFeature) : WKRaiseWakeupAbility {

    override val config: WKTimeRangeConfig get() {
        return WKTimeRangeConfig(configFeature.isRaiseWakeupEnabled, 0, 0)
    }

    override fun observeConfig(emitCurrent: Boolean): Observable<WKTimeRangeConfig> {
        return configFeature.observeRaiseWakeupEnabled()
            .run {
                if (emitCurrent) {
                    startWithItem(configFeature.isRaiseWakeupEnabled)
                } else {
                    this
                }
            }
            .map {
                // The emitted Boolean is ignored; each item re-reads isRaiseWakeupEnabled, so the
                // config reflects the feature's value at the moment of mapping.
                WKTimeRangeConfig(configFeature.isRaiseWakeupEnabled, 0, 0)
            }
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        // Only isEnabled is sent; any start and end times in config are discarded.
        return configFeature.sendWristRaise(config.isEnabled)
    }

    override val compat: WKRaiseWakeupAbility.Compat = RaiseWakeupCompat()

    class RaiseWakeupCompat : WKRaiseWakeupAbility.Compat {
        override val isSupportPeriod = false
    }
}
