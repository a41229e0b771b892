/*
 * Copies the wrist-raise lighting config field by field (enabled, start, end) between the
 * connector and WKTimeRangeConfig. The getter, the observed stream and setConfig each build a new
 * object from the connector's values with no change to them. Support is the inverse of the
 * no-screen device feature, and periods are always reported as supported.
 */
package com.pritezo.wearkit.fitcloud.ability.config

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcTurnWristLightingConfig
import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class RaiseWakeupAbilityImpl(rawConnector: FcConnector) : WKRaiseWakeupAbility {

    val connector = rawConnector

    override val compat: WKRaiseWakeupAbility.Compat = object : WKRaiseWakeupAbility.Compat {

        override fun isSupport(): Boolean {
            // Supported only when the device does not report NO_SCREEN_DEVICE.
            return when {
                else -> !DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.NO_SCREEN_DEVICE)
            }
        }

        override val isSupportPeriod: Boolean
            get() {
                return when {
                    else -> true
                }
            }
    }

    override val config: WKTimeRangeConfig
        get() {
            // Reads from the connector on each access, so nothing is cached here.
            val fcConfig = connector.configFeature().getTurnWristLightingConfig()
            return WKTimeRangeConfig(fcConfig.isEnabled, fcConfig.start, fcConfig.end)
        }

    override fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig> {
        val source = connector.configFeature().observerTurnWristLightingConfig()
        // The replay item is read when observeConfig is called, before any subscription.
        return (if (replay) source.startWithItem(connector.configFeature().getTurnWristLightingConfig()) else source)
            .map { config ->
                WKTimeRangeConfig(config.isEnabled, config.start, config.end)
            }
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        // Unlike the DND write, start and end are passed on without any order or range check.
        return connector.configFeature().setTurnWristLightingConfig(
            FcTurnWristLightingConfig.Builder().setEnabled(config.isEnabled).setStart(config.start)
                .setEnd(config.end).create()
        )
    }

}
