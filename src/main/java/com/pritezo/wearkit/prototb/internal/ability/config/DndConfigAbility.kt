/*
 * Converts the do-not-disturb time range between the public WKTimeRangeConfig model and the
 * _DndConfig protobuf that connector.configFeature holds. Reads, observations and writes all go
 * through configFeature, and the two private extension functions convert in each direction.
 * Nothing is stored in this class, so config always reflects what configFeature currently holds.
 */
package com.pritezo.wearkit.prototb.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.pb._DndConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class DndConfigAbility(
    private val connector: PbConnector
) : WKDndAbility {

    override val config: WKTimeRangeConfig get() {
        return connector.configFeature.dndConfig.toWKConfig()
    }

    override fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig> {
        return connector.configFeature.observeDndConfig(replay)
            .map { config -> config.toWKConfig() }
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        val dndConfig = config.toDndConfig()
        return connector.configFeature.sendDndConfig(dndConfig)
    }


    override val compat = object : WKDndAbility.Compat {}

    private fun WKTimeRangeConfig.toDndConfig(): _DndConfig {
        // The mode is derived rather than copied. An enabled config whose start equals its end,
        // for example 0 and 0, gives mode 0. A disabled config, or one with distinct bounds, gives
        // mode 1. The period is sent in every case.
        return _DndConfig.newBuilder()
            .setIsEnabled(isEnabled)
            .setMode(if (isEnabled && start == end) 0 else 1)
            .setPeriodStart(start)
            .setPeriodEnd(end)
            .build()
    }

    private fun _DndConfig.toWKConfig(): WKTimeRangeConfig {
        // Mode 0 carries no period
        return WKTimeRangeConfig(
            isEnabled = isEnabled,
            start = if (mode == 0) 0 else periodStart,
            end = if (mode == 0) 0 else periodEnd
        )
    }

}
