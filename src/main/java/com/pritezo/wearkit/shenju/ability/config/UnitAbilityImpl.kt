/*
 * Delegates unit configuration reads, change streams and saves to DeviceConfigFeature; the
 * current-value prefix in observeConfig is read at call time, not on subscribe.
 */
package com.pritezo.wearkit.shenju.ability.config

import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

class UnitAbilityImpl(private val configFeature: DeviceConfigFeature) : WKUnitAbility {

    override val config: WKUnitConfig get() {
        return configFeature.unitConfig
    }

    override fun observeConfig(emitCurrent: Boolean): Observable<WKUnitConfig> {
        return configFeature.observeUnitConfig().run {
            if (emitCurrent) startWithItem(configFeature.unitConfig) else this
        }
    }

    override fun setConfig(config: WKUnitConfig): Completable {
        return configFeature.saveUnitConfig(config)
    }

    override fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig> {
        // Completable.toMaybe completes empty, so a successful sync emits no config and callers
        // get only completion or the save error.
        return configFeature.saveUnitConfig(config).toMaybe()
    }

    override val compat: WKUnitAbility.Compat = UnitCompat()

    class UnitCompat : WKUnitAbility.Compat {
        override fun isSupportSplitMetric() = false
    }
}
