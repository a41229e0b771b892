/*
 * Converts measurement-unit settings between WKUnitConfig and a bit-flag _UnitConfig that carries
 * an update time, using connector.configFeature for storage and transport. Device ability flag 41
 * decides whether length and weight can differ. It is checked on every conversion, so both
 * directions choose the split or base model from the current device info. syncConfig compares
 * timestamps to decide whether the caller's config or the device's config wins.
 */
package com.pritezo.wearkit.prototb.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.isAbilityFlagSet
import com.pritezo.wearkit.prototb.internal.pb._UnitConfig
import com.pritezo.wearkit.prototb.util.byteStringWithoutLastZero
import com.pritezo.wearkit.prototb.util.isPbFlagEnabled
import com.pritezo.wearkit.prototb.util.setPbFlagEnabled
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

internal class UnitConfigAbility(
    private val connector: PbConnector
) : WKUnitAbility {

    override val config: WKUnitConfig get() {
        return connector.configFeature.unitConfig.toWKConfig()
    }

    override fun observeConfig(replay: Boolean): Observable<WKUnitConfig> {
        return connector.configFeature.observeUnitConfig(replay)
            .map { config -> config.toWKConfig() }
    }

    override fun setConfig(config: WKUnitConfig): Completable {
        return connector.configFeature.sendUnitConfig(config.toUnitConfig())
    }

    override fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig> {
        val unitConfig = connector.configFeature.unitConfig
        // The caller's config is sent only if it is strictly newer. With a device time of 100 s
        // and a caller time of 150 s, the config is sent and the Maybe completes with no value.
        // Equal or older caller times emit the device's config instead.
        return if (PbTimeUtil.secondsToDeviceMillis(unitConfig.updateTime) / 1000 < config.timestampSeconds) {
            setConfig(config).toMaybe()
        } else {
            Maybe.just(unitConfig.toWKConfig())
        }
    }


    override val compat = object : WKUnitAbility.Compat {
        override fun isSupportSplitMetric(): Boolean =
            connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(41)
    }

    // Flag bits: 0 metric, 1 centigrade, 2 length metric, 3 weight metric
    private fun WKUnitConfig.toUnitConfig(): _UnitConfig {

        // Without split support, both the length and weight bits mirror isMetric. In every case,
        // bit 0 ends up equal to the length bit.
        val isSupportSplitMetric = compat.isSupportSplitMetric()
        val lengthMetric = if (isSupportSplitMetric) isLengthMetric else isMetric
        val weightMetric = if (isSupportSplitMetric) isWeightMetric else isMetric

        val bytes = ByteArray(4)
        bytes.setPbFlagEnabled(
            0,
            if (isSupportSplitMetric) lengthMetric else isMetric
        )
        bytes.setPbFlagEnabled(1, isCentigrade)
        bytes.setPbFlagEnabled(2, lengthMetric)
        bytes.setPbFlagEnabled(3, weightMetric)
        // A timestampSeconds of zero or below stamps the current time instead. A positive value is
        // multiplied to millis before PbTimeUtil.millisToDeviceSeconds converts it.
        return _UnitConfig.newBuilder()
            .setFlags(byteStringWithoutLastZero(bytes))
            .setUpdateTime(if (timestampSeconds > 0) PbTimeUtil.millisToDeviceSeconds(timestampSeconds * 1000L) else PbTimeUtil.millisToDeviceSeconds(System.currentTimeMillis()))
            .build()
    }

    private fun _UnitConfig.toWKConfig(): WKUnitConfig {

        val isSupportSplitMetric = compat.isSupportSplitMetric()
        val isMetric = flags.isPbFlagEnabled(0)
        val isCentrigrade = flags.isPbFlagEnabled(1)
        val timestampSeconds = PbTimeUtil.secondsToDeviceMillis(updateTime) / 1000

        // On split-capable devices, bit 0 is ignored and bits 2 and 3 give the two systems.
        // Otherwise only bit 0 is read.
        if (isSupportSplitMetric) {
            val isLengthMetric = flags.isPbFlagEnabled(2)
            val isWeightMetric = flags.isPbFlagEnabled(3)
            return WKUnitConfig.splitMetric(
                isLengthMetric, isWeightMetric, isCentrigrade, timestampSeconds
            )
        }
        return WKUnitConfig.base(isMetric, isCentrigrade, timestampSeconds)
    }

}
