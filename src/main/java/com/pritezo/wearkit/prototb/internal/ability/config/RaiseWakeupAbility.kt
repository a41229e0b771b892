/*
 * Maps the raise-to-wake time range between WKTimeRangeConfig and the _RaiseWakeupConfig protobuf
 * kept by connector.configFeature. Unlike the do-not-disturb mapping, isEnabled, start and end are
 * copied one to one in both directions with no derived mode, so a round trip returns the same
 * values. Each read goes to configFeature rather than to a local copy.
 */
package com.pritezo.wearkit.prototb.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.pb._RaiseWakeupConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class RaiseWakeupAbility(
    private val connector: PbConnector
) : WKRaiseWakeupAbility {

    override val config: WKTimeRangeConfig get() {
        return connector.configFeature.raiseWakeupConfig.toWKConfig()
    }

    override fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig> {
        return connector.configFeature.observeRaiseWakeupConfig(replay)
            .map { config -> config.toWKConfig() }
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        val raiseWakeupConfig = config.toRaiseWakeupConfig()
        return connector.configFeature.sendRaiseWakeupConfig(raiseWakeupConfig)
    }


    /**
     * Reports period support as always true, which matches the start and end fields that
     * toRaiseWakeupConfig always sends.
     */
    override val compat = object : WKRaiseWakeupAbility.Compat {
        override val isSupportPeriod: Boolean = true
    }

    private fun WKTimeRangeConfig.toRaiseWakeupConfig(): _RaiseWakeupConfig {
        return _RaiseWakeupConfig.newBuilder()
            .setIsEnabled(isEnabled)
            .setStart(start)
            .setEnd(end)
            .build()
    }

    private fun _RaiseWakeupConfig.toWKConfig(): WKTimeRangeConfig {
        return WKTimeRangeConfig(
            isEnabled = isEnabled,
            start = start,
            end = end
        )
    }

}
